/*
 * Spreads ID requests over a power-of-two array of separately locked SecureRandom generators,
 * picked by the calling thread's hash code, so threads in different slots do not wait on one lock.
 */
package com.torrotix.persistence;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * An implementation that scales (somewhat) better than {@link IDGeneratorSimpleRandom}.
 */
public class IDGeneratorScalableRandom extends IDGenerator {

	private static final String SCALE_KEY = IDGeneratorScalableRandom.class.getName()+".scale";
	
	private static final int SCALE_DEFAULT = 5;
	
	/**
	 * Reads the scale from the system property, default 5, and clamps it to 0..30 rather than
	 * throwing as the constructor does.
	 */
	static int getScale() {
		int ret = Integer.getInteger(SCALE_KEY, SCALE_DEFAULT);
		if (ret < 0) ret = 0;
		if (ret > 30) ret = 30;
		return ret;
	}
	
	static final class Inner extends IDGenerator {

		private final SecureRandom random = SecureRandomHelper.createNewSecureRandom();
		
		/**
		 * One buffer per slot is reused across calls, which is why newID is synchronized.
		 */
		private final byte[] bytes = new byte[16];
		
		@Override
		public synchronized UUID newID() {
			random.nextBytes(bytes);
			return randomUUID(bytes);
		}
	}
	
	private final IDGenerator[] generators;
	
	public IDGeneratorScalableRandom() {
		this(getScale());
	}
	
	public IDGeneratorScalableRandom(int scale) {
		if (scale < 0) throw new IllegalArgumentException("scale < 0");
		if (scale > 30) throw new IllegalArgumentException("scale > 30");
		generators = new IDGenerator[1 << scale];
		for (int i=0;i<generators.length;i++) {
			generators[i] = new Inner();
		}
	}
	
	@Override
	public UUID newID() {
		return getGenerator(Thread.currentThread()).newID();
	}
	
	IDGenerator getGenerator(Thread thread) {
		int index = getIndex(thread);
		return generators[index];
	}
	
	int getIndex(Thread thread) {
		// Length is a power of two, so the mask keeps the low scale bits: with scale 5, mask 31
		// and hash 70 give slot 6.
		int mask = generators.length - 1;
		return thread.hashCode() & mask;
	}
}
