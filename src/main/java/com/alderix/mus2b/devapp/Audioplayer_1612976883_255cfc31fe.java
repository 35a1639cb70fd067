/*
 * Declares nothing; its behaviour is entirely that of AudioplayerActivity.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612976883_255cfc31fe extends AudioplayerActivity {}
