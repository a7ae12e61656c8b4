/*
 * Keeps a fixed-size ring buffer of float samples and averages it over the full buffer length,
 * padding slots not yet written with the value in slot 0.
 */
package com.welnolio.im.android.touch;

public class RollingAverage {

	private float[] samples;
	private int size;
	private int writeIndex = 0;
	private int count = 0;
	
	public RollingAverage(int samples_) {
		size = samples_;
		samples = new float[size];
	}
	
	public void add (float sample) {
		if (samples != null) {
			// Wraps to slot 0 once the end is reached, so the oldest sample is overwritten; after
			// the first full pass, count stays at size.
			if (writeIndex >= samples.length) {
				writeIndex = 0;
			}
			samples[writeIndex] = sample;
			if (writeIndex + 1 > count) {
				count = writeIndex + 1;
			}
			writeIndex += 1;
		}
	}
	
	public float average () {
		float sum = (float)0;
		// Add samples we actually have
		for(int i = 0; i < count; i++) {
			sum += samples[i];
		}
		// Fake past values to make first measurement less biased
		for(int i = count; i < samples.length; i++) {
			// Example: size 4 after adding 2 and 4 gives the sum 2 + 4 + 2 + 2 = 10, so the
			// average is 2.5.
			sum += samples[0];
		}
		return sum/samples.length;
	}
}
