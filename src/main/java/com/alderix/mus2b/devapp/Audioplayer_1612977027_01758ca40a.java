/*
 * Adds no fields or methods; AudioplayerActivity supplies everything.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612977027_01758ca40a extends AudioplayerActivity {}
