/*
 * An empty subclass that inherits all of AudioplayerActivity.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612986718_c27011cdf6 extends AudioplayerActivity {}
