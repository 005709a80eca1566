/*
 * Checks the pairing broadcast encoder by reading its output back the way a device would. Each
 * packet is a dotted IPv4 group address whose four octets carry either the header or one data
 * byte. The values tested are ASCII text, non-ASCII UTF-8, a 200-byte string and an empty value.
 */
package com.example.tyler.HomeLink.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pairing broadcast's encoding, against the device-side decoding (notes area4 1c). */
@RunWith(RobolectricTestRunner.class)
public class MulticastSenderTest {
	static final int[] IDX = {5, 7, 9, 10, 14, 0, 11, 1, 12, 2, 3, 6, 8, 15, 4, 13};
	static final int[] XOR = {0x69, 0x32, 0x57, 0x4d, 0x3a, 0x6e, 0x22, 0x36, 0x72, 0x41, 0x61, 0x28, 0x56, 0x76, 0x11, 0x54};

	@Test
	public void encodesEachFieldAsGroupAddresses() {
		MulticastSender sender = new MulticastSender(RuntimeEnvironment.getApplication(), "MyWiFi", "", "");
		sender.packets = new ArrayList<>();
		sender.encode((byte) 81, "MyWiFi");
		assertEquals(Arrays.asList("239.60.22.44", "239.67.233.44", "239.41.8.112", "239.43.103.29", "239.37.44.88",
				"239.38.8.127", "239.34.80.35", "239.44.43.86"), sender.packets);
		assertEquals("MyWiFi", decode(81, sender.packets));

		// a non-ASCII value goes out as its UTF-8 bytes, every octet 0..255
		sender.packets.clear();
		sender.encode((byte) 82, "Café 24°");
		assertEquals("Café 24°", decode(82, sender.packets));
		sender.packets.clear();
		// 200 bytes reach positions up to 199, beyond what one low nibble holds, so the upper
		// nibble of the position must travel in the packet too.
		String token = "0123456789".repeat(20); // 200 bytes
		sender.encode((byte) 93, token);
		assertEquals(token, decode(93, sender.packets));
		sender.packets.clear();
		sender.encode((byte) 84, "");
		// Only the header pair is sent, with no data addresses.
		assertEquals(2, sender.packets.size());
	}

	/** The device's reading: header pair gives tag, length and key; each data address one byte and its position. */
	static String decode(int tag, List<String> packets) {
		int[][] o = new int[packets.size()][];
		for (int i = 0; i < o.length; i++) {
			o[i] = Arrays.stream(packets.get(i).split("\\.")).mapToInt(Integer::parseInt).toArray();
			// Each octet must fit in 0..255, including those that carry UTF-8 bytes above 127.
			assertTrue(Arrays.stream(o[i]).allMatch(b -> b >= 0 && b <= 255));
		}
		// The second header address mirrors the first. Its second octet is the first's
		// complemented in the low 7 bits, its third is 255 minus the first's, and the fourth
		// octets are equal.
		assertEquals(o[1][1], ~o[0][1] & 0x7F);
		assertEquals(o[1][2], 255 - o[0][2]);
		assertEquals(o[1][3], o[0][3]);
		assertEquals(tag, o[0][2] ^ 0x47);
		int key = o[0][3];
		// The byte length is the first header's second octet XORed with 0x3A.
		byte[] data = new byte[o[0][1] ^ 0x3A];
		for (int i = 2; i < o.length; i++) {
			// Each data address ends in a check octet: the XOR of its second and third octets with
			// the tag.
			assertEquals(o[i][3], o[i][1] ^ o[i][2] ^ tag);
			// The position keeps the upper nibble of v and maps the lower nibble through IDX.
			int v = o[i][1] ^ key, pos = (v & 0xF0) | IDX[v & 0xF];
			// The byte is the third octet with the key and the XOR entry for the position's low
			// nibble removed.
			data[pos] = (byte) (o[i][2] ^ key ^ XOR[pos & 0xF]);
		}
		return new String(data, StandardCharsets.UTF_8);
	}
}
