package com.cyvatro.sketchbook.utilities;

// Class to represent an event that happened.
public abstract class Event {

}
