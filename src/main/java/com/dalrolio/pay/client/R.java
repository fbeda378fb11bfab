package com.dalrolio.pay.client;

public final class R {
	public static final class drawable {
		public static final int notification_icon = 0x7f0200a9;
		public static final int notification_large_icon = 0x7f0200aa;
	}
	public static final class string {
		public static final int app_name = 0x7f07012c;
	}
}
