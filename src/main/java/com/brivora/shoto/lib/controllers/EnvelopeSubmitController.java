/*
 * A request controller that carries an Envelope and has no album, since it passes null to the
 * parent constructor.
 */
package com.brivora.shoto.lib.controllers;

import com.brivora.shoto.models.Envelope;

public class EnvelopeSubmitController extends RequestController {
	Envelope envelope;
	
	public EnvelopeSubmitController(Envelope envelope) {
		super(null);
		this.envelope = envelope;
	}
	
	public Envelope getEnvelope() {
		return envelope;
	}
}
