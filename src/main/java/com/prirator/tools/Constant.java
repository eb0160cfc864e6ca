package com.prirator.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Constant {

	/**
	 * The whole raw resource as UTF-8 text, or "" when it cannot be read.
	 */
	public static String readRawTextFile(Context context, int resId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = context.getResources().openRawResource(resId);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The last two bytes of a colon-separated address, e.g. "F6:0A" for "CE:A5:C2:AD:F6:0A".
	 */
	public static String getShortAddressName(String address) {
		if (address == null || address.length() <= 5) {
			return address;
		}
		return address.substring(address.length() - 5);
	}
}
