/*
 * Only inherits from AudioplayerActivity and declares no members of its own.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612976844_e6729d9a0d extends AudioplayerActivity {}
