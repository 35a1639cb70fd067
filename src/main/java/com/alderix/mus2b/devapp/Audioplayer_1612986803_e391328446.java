/*
 * A subclass with no body, whose behaviour is AudioplayerActivity's.
 */
package com.alderix.mus2b.devapp;

public class Audioplayer_1612986803_e391328446 extends AudioplayerActivity {}
