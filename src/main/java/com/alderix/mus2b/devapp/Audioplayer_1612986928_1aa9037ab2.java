/*
 * An AudioplayerActivity subclass with no members; its helper classes act on it.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612986928_1aa9037ab2 extends AudioplayerActivity {}
