package com.brisato.lib.controller;

/**
 * A stick event of one controller. It carries no positions, as its one listener here
 * (InfoActivity) reads none; OnSimpleStickListener gets the positions.
 */
public class StickEvent {
}
