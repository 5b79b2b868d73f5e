package com.quarinor.speaker.player.mhdInterface.unisound.request;

/**
 * The token part ("tcl") of a request envelope; every BsRequestHeader builds a new one. Nothing
 * fills it, so it goes out as an empty object.
 */
public class EffectiveToken {
}
