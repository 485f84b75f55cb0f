/*
 * Loads one certificate and private key from a PKCS12 resource when the class is initialised, then
 * uses them with Bouncy Castle CMS. encryptData envelopes bytes for the certificate's key with
 * AES-128-CBC, and decryptData opens such envelopes with the private key. signData produces an
 * attached SHA256withRSA signature that includes the certificate. findToken unwraps a Base64 PKCS7
 * response, either signed or enveloped, and extracts the token attribute from its sso XML unless
 * an error code or description is present. If loading fails, the static fields stay null and every
 * crypto method then fails its null checks.
 */
package ar.com.belmenix.integration.anses;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class AnsesSecurityAccess {
	/**
	 * Set only by init; both stay null, or only the key is set, when loading fails partway.
	 */
	private static X509Certificate certificate = null;
	private static PrivateKey privateKey = null;

	static {
		// Runs once, on the first use of the class, before any of its static methods execute.
		init();
	}

	private static void init() {
		try {
			Cipher.getMaxAllowedKeyLength("AES");

			// If the variable is unset, getenv returns null and toCharArray below throws, so the
			// catch leaves both fields null.
			String password = System.getenv("KEYSTORE_PASSWORD");
			// Registers the provider under the name "BC" that the setProvider("BC") calls below
			// look up.
			Security.addProvider(new BouncyCastleProvider());
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			ClassLoader classloader = Thread.currentThread().getContextClassLoader();
			// try-with-resources closes the resource stream even when load throws.
			try (InputStream keystoreStream = classloader.getResourceAsStream("privada_correo_anses.pfx")) {
				keystore.load(keystoreStream, password.toCharArray());
			}

			// the last alias in the keystore wins
			String alias = null;
			Enumeration<String> aliases = keystore.aliases();
			while (aliases.hasMoreElements()) {
				alias = aliases.nextElement();
			}
			privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
			Certificate[] chain = keystore.getCertificateChain(alias);
			// Index 0 of the chain is the entry's own certificate, the one paired with privateKey.
			certificate = (X509Certificate) chain[0];

			System.out.println("Sali");

		} catch (Exception ex) {
			// Failures are printed and swallowed, so class initialisation still completes and
			// errors surface later as null-field exceptions.
			ex.printStackTrace();
		}

	}

	public static byte[] encryptData(byte[] data) {
		byte[] encryptedData = null;
		try {
			if (data == null) {
				// This throw happens inside the try, so callers receive it wrapped in the generic
				// encryption RuntimeException below as its cause.
				throw new RuntimeException("data no puede ser nulo");
			}
			if (certificate == null) {
				throw new RuntimeException("Certificado nulo");
			}

			CMSEnvelopedDataGenerator cmsEnvelopedDataGenerator = new CMSEnvelopedDataGenerator();

			// The recipient entry wraps the random content key with the certificate's public key.
			JceKeyTransRecipientInfoGenerator jceKey = new JceKeyTransRecipientInfoGenerator(certificate);
			cmsEnvelopedDataGenerator.addRecipientInfoGenerator(jceKey);

			CMSTypedData msg = new CMSProcessableByteArray(data);
			OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build();

			// generate creates a fresh AES-128 key, encrypts msg with it in CBC mode, and stores
			// the wrapped key in the recipient info.
			CMSEnvelopedData cmsEnvelopedData = cmsEnvelopedDataGenerator.generate(msg, encryptor);

			// getEncoded returns the DER form of the whole ContentInfo, which is exactly what
			// decryptData parses.
			encryptedData = cmsEnvelopedData.getEncoded();

		} catch (Exception ex) {
			throw new RuntimeException("Error durante el proceso de encriptacion de datos", ex);
		}

		return encryptedData;
	}

	public static byte[] decryptData(byte[] encryptedData) {

		byte[] decryptedData = null;

		try {
			if (null == encryptedData) {
				throw new RuntimeException("encryptedData no puede ser nulo");
			}

			if (privateKey == null) {
				throw new RuntimeException("privateKey es nulo");
			}

			CMSEnvelopedData envelopedData = new CMSEnvelopedData(encryptedData);

			Collection<RecipientInformation> recip = envelopedData.getRecipientInfos().getRecipients();
			// Only the first recipient is used: an empty set throws NoSuchElementException, and a
			// non key-transport recipient throws ClassCastException, both wrapped below.
			KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recip.iterator().next();
			
			JceKeyTransRecipient recipient = new JceKeyTransEnvelopedRecipient(privateKey);

			// Unwraps the content key with privateKey, then decrypts the content with it.
			decryptedData = recipientInfo.getContent(recipient);

		} catch (Exception ex) {
			throw new RuntimeException("Error durante el proceso de desencriptar los datos de entrada", ex);
		}

		return decryptedData;
	}

	public static byte[] signData(byte[] data) {
		byte[] signedMessage = null;
		try {
			if (certificate == null) {
				throw new RuntimeException("certificate no puede ser nulo");
			}
			if (privateKey == null) {
				throw new RuntimeException("privateKey no puede ser nulo");
			}
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			CMSTypedData cmsData = new CMSProcessableByteArray(data);
			certList.add(certificate);

			Store certs = new JcaCertStore(certList);
			CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
			// The signature algorithm requires privateKey to be an RSA key.
			ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

			cmsGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
					.build(contentSigner, certificate));

			// Embedding the certificate lets a verifier find the signer's key without obtaining it
			// separately.
			cmsGenerator.addCertificates(certs);
			// Passing true encapsulates the data inside the signature, so the output carries both
			// the content and the signature.
			CMSSignedData cms = cmsGenerator.generate(cmsData, true);
			signedMessage = cms.getEncoded();

		} catch (Exception ex) {
			throw new RuntimeException("Error durante el proceso de signData", ex);
		}

		return signedMessage;
	}

	public static String signDataBase64(String data) {
		System.out.println("mensaje recibido ");
		// The result is standard Base64 with no line breaks, computed over the default-charset
		// bytes of data.
		return Base64.getEncoder().encodeToString(signData(data.getBytes()));
	}

	public static String findToken(String pkcs7) {
		String token = null;
		try {
			if (pkcs7 == null) {
				throw new RuntimeException("pkcs7 no puede ser nulo");
			}

			String newString = pkcs7.replace("-----BEGIN PKCS7-----", "");
			newString = newString.replace("-----END PKCS7-----", "");
			// The MIME decoder skips line breaks and any other non-Base64 characters left in the
			// text.
			byte[] encodedPKCS7 = Base64.getMimeDecoder().decode(newString);

			// a signed answer carries the XML as its content; any other is enveloped for our key
			ContentInfo contentInfo = ContentInfo.getInstance(encodedPKCS7);
			if (CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
				// getSignedContent is null when the content is detached, which causes an exception
				// that is wrapped below.
				encodedPKCS7 = (byte[]) new CMSSignedData(contentInfo).getSignedContent().getContent();
			} else {
				// The full decoded bytes are passed to decryptData, which expects a complete
				// enveloped ContentInfo.
				encodedPKCS7 = decryptData(encodedPKCS7);
			}
			
			System.out.println("Decoded RESPONSE length is " + encodedPKCS7.length);

			String respues = new String(encodedPKCS7);

			int intIndex = respues.indexOf("<sso>");
			int intFin = respues.indexOf("</sso>");

			// For "<x/><sso>A</sso>", intIndex is 4 and intFin is 10, which gives "<sso>A"; a
			// missing tag leaves -1 and substring throws.
			String resposso = respues.substring(intIndex, intFin);

			// any error code or description in the response means no token
			boolean errcode = false;
			intIndex = resposso.indexOf("error coderror='");
			intFin = resposso.indexOf("' description=");
			// For "error coderror='6020' description=", the cut is "error coderror='6020", and
			// removing the prefix below leaves "6020", which is non-empty and so sets errcode.
			String error = resposso.substring(intIndex, intFin);
			error = error.replaceAll("error coderror='", "");

			if (!error.isEmpty()) {
				errcode = true;
			}

			intIndex = resposso.indexOf("' description='");
			intFin = resposso.indexOf("' /><ticket");
			// Takes the text from "' description='" up to "' /><ticket"; if either marker is
			// missing, substring throws and findToken fails.
			String description = resposso.substring(intIndex, intFin);
			description = description.replaceAll("' description='", "");

			if (!description.isEmpty()) {
				errcode = true;
			}

			if (!errcode) {
				// Runs only when both the code and the description are empty; otherwise token
				// stays null and null is returned.
				intIndex = resposso.indexOf("token token='");
				intFin = resposso.indexOf("' /><sign");
				token = resposso.substring(intIndex, intFin);
				token = token.replaceAll("token token='", "");
			}

		} catch (Exception ex) {
			// Every failure, including missing markers and bad Base64, reaches callers only as
			// this wrapped exception.
			throw new RuntimeException("Error durante el proceso de findToken", ex);
		}
		return token;
	}

	public static String encodeBase64(String originalInput) {
		if (originalInput != null) {
			// Uses the platform default charset; a null input gives null instead of an exception.
			return Base64.getEncoder().encodeToString(originalInput.getBytes());
		} else {
			return null;
		}
	}

	public static String decodeBase64(String encodedString) {
		// This strips a begin marker written with four leading dashes, the form the main program's
		// block uses.
		String newString = encodedString.replace("----BEGIN PKCS7-----", "");
		newString = newString.replace("-----END PKCS7-----", "");
		newString = newString.replace("\n", "");
		if (newString != null) {
			// After the markers and newlines are removed, the MIME decoder ignores any remaining
			// non-Base64 characters.
			byte[] decodedBytes = Base64.getMimeDecoder().decode(newString);
			return new String(decodedBytes);
		} else {
			return null;
		}
	}

}
