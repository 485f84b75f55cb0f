/*
 * Exercises the static helpers of AnsesSecurityAccess: an encrypt and decrypt round trip, CMS
 * signing checked against the certificate carried in the signature, base64 text with PKCS7 armour,
 * and token extraction from reply text. The helpers sso and answer build a reply document and wrap
 * PKCS7 bytes in single-line armour, feeding the findToken checks.
 */
package ar.com.belmenix.integration.anses;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

class AnsesSecurityAccessTest {

	private static final String MESSAGE = "<sso><operation type='login' /></sso>";

	@Test
	void encryptDataYDecryptDataDevuelvenElMensaje() {
		byte[] encrypted = AnsesSecurityAccess.encryptData(MESSAGE.getBytes());

		// Ciphertext must not show the plaintext; a null input and bytes that were never encrypted
		// must both raise RuntimeException.
		assertFalse(new String(encrypted).contains(MESSAGE));
		assertArrayEquals(MESSAGE.getBytes(), AnsesSecurityAccess.decryptData(encrypted));
		assertThrows(RuntimeException.class, () -> AnsesSecurityAccess.encryptData(null));
		assertThrows(RuntimeException.class, () -> AnsesSecurityAccess.decryptData(MESSAGE.getBytes()));
	}

	@Test
	void signDataBase64FirmaElMensaje() throws Exception {
		CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(AnsesSecurityAccess.signDataBase64(MESSAGE)));

		// The first signer and the certificate matching its signer id both come from the signed
		// data itself, so verification needs nothing beyond the base64 output.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		assertArrayEquals(MESSAGE.getBytes(), (byte[]) signed.getSignedContent().getContent());
	}

	@Test
	void encodeBase64YDecodeBase64DevuelvenElTexto() {
		String encoded = AnsesSecurityAccess.encodeBase64(MESSAGE);
		assertEquals(MESSAGE, AnsesSecurityAccess.decodeBase64(encoded));

		// This header has four leading dashes and LF breaks after 20 characters; the next one uses
		// CRLF and MIME lines of 20 characters. Both must decode to the same text, so decodeBase64
		// has to tolerate these header and line-break forms.
		String armoured = "----BEGIN PKCS7-----\n" + encoded.substring(0, 20) + "\n" + encoded.substring(20) + "\n-----END PKCS7-----";
		assertEquals(MESSAGE, AnsesSecurityAccess.decodeBase64(armoured));
		String pem = "-----BEGIN PKCS7-----\r\n" + Base64.getMimeEncoder(20, "\r\n".getBytes()).encodeToString(MESSAGE.getBytes()) + "\r\n-----END PKCS7-----";
		assertEquals(MESSAGE, AnsesSecurityAccess.decodeBase64(pem));
		assertNull(AnsesSecurityAccess.encodeBase64(null));
	}

	@Test
	void findTokenDevuelveElTokenSoloSinError() {
		// The token is expected whether the reply was encrypted or signed, and also from
		// MIME-wrapped armour with CRLF breaks. A reply with error code 6020 and no token element
		// yields null, while null input throws.
		byte[] ok = sso("<error coderror='' description='' /><ticket type='' /><token token='TOKEN-1' /><sign value='x' />");
		assertEquals("TOKEN-1", AnsesSecurityAccess.findToken(answer(AnsesSecurityAccess.encryptData(ok))));
		assertEquals("TOKEN-1", AnsesSecurityAccess.findToken(answer(AnsesSecurityAccess.signData(ok))));
		String pem = "-----BEGIN PKCS7-----\r\n" + Base64.getMimeEncoder().encodeToString(AnsesSecurityAccess.encryptData(ok)) + "\r\n-----END PKCS7-----\r\n";
		assertEquals("TOKEN-1", AnsesSecurityAccess.findToken(pem));
		assertNull(AnsesSecurityAccess.findToken(answer(AnsesSecurityAccess.encryptData(sso("<error coderror='6020' description='ticket vencido' /><ticket type='' />")))));
		assertThrows(RuntimeException.class, () -> AnsesSecurityAccess.findToken(null));
	}

	private static byte[] sso(String reference) {
		// Puts the given elements inside a reference element of an sso document with an XML
		// declaration and an empty id element.
		return ("<?xml version='1.0' ?><sso><id src='' dst='' /><reference>" + reference + "</reference></sso>").getBytes();
	}

	private static String answer(byte[] pkcs7) {
		// Keeps the base64 on one line and puts a space before the END marker, unlike the MIME
		// form built in findTokenDevuelveElTokenSoloSinError.
		return "-----BEGIN PKCS7-----" + Base64.getEncoder().encodeToString(pkcs7) + " -----END PKCS7-----";
	}
}
