/*
 * An empty subclass: all behaviour is inherited from AudioplayerActivity.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612976755_16d9b1dff8 extends AudioplayerActivity {}
