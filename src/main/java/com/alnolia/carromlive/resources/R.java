package com.alnolia.carromlive.resources;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static final int carromicon = 0x7f040000;

	}
}
