/*
 * An AudioplayerActivity subclass that adds nothing of its own.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612986856_dad29a5159 extends AudioplayerActivity {}
