/*
 * Adds nothing to AudioplayerActivity; every behaviour comes from it.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612976649_557f378799 extends AudioplayerActivity {}
