/*
 * An empty subclass that uses AudioplayerActivity's behaviour unchanged.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612976977_14c0e81102 extends AudioplayerActivity {}
