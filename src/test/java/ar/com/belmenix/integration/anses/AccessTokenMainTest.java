/*
 * Runs AccessTokenMain.main with standard output captured, then checks three printed lines against
 * each other: the original login request, its decrypted echo, and a base64 CMS signature whose
 * embedded content must be the same request bytes.
 */
package ar.com.belmenix.integration.anses;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;

class AccessTokenMainTest {

	@Test
	void mainEnviaYRecuperaElPedidoDeLogin() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream original = System.out;
		// The autoflush stream collects everything main prints; restoring System.out in finally
		// keeps later tests printing normally even when main throws.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			AccessTokenMain.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		String printed = out.toString(StandardCharsets.UTF_8);

		String request = lineAfter(printed, "Original Message : ");
		assertEquals(request, lineAfter(printed, "Decrypted Message : "));

		// The signature line is base64 decoded and parsed as CMS, so the request must be carried
		// inside the signed data.
		CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(lineAfter(printed, "signData base64")));
		assertArrayEquals(request.getBytes(), (byte[]) signed.getSignedContent().getContent());
	}

	private static String lineAfter(String printed, String prefix) {
		// Multiline mode anchors ^ and $ at each line, quoting makes characters such as ':'
		// literal, and group 1 is the rest of the first matching line after the prefix.
		Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(prefix) + "(.*)$").matcher(printed);
		if (!matcher.find()) {
			throw new AssertionError("falta la linea " + prefix);
		}
		return matcher.group(1);
	}
}
