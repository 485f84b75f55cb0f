/*
 * Runs the security helper end to end: it decodes a PKCS7 text block, round-trips a short string
 * through Base64, and builds an XML login request valid from now until one hour later, in epoch
 * seconds. It then encrypts that request as CMS enveloped data, decrypts it back, and signs the
 * decrypted bytes. Every step goes through AnsesSecurityAccess, whose static initialiser loads the
 * certificate and private key on the first call. Any exception stops the remaining steps and is
 * only printed.
 */
package ar.com.belmenix.integration.anses;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

public class AccessTokenMain {
	private static X509Certificate certificate = null;
	private static PrivateKey key = null;

	public static void main(String[] args) {
		try {

			String pk7 = "----BEGIN PKCS7-----\nMIIJxwYJKoZIhvcNAQcCoIIJuDCCCbQCAQExCzAJBgUrDgMCGgUAMIICPgYJKoZIhvcNAQcBoIIC\nLwSCAis8P3htbCB2ZXJzaW9uPScxLjAnID8+Cjxzc28+CjxpZCBzcmM9JycgZHN0PSdDTj1jb3Jy\nZW9hcmdlbnRpbm8udGVzdC9zZXJpYWxOdW1iZXI9Q1VJVCAzMDcwODU3NDgzNiBkc3Q9Y249QXV0\naFNlcnZlciwgb3U9VVNJLCBvPUFOU0VTLCBjPUFSICAgIHVuaXF1ZV9pZD1BTlNFUzFURVNUIGdl\nbl90aW1lPTE1Njk0MTk3NDYgZXhwX3RpbWU9MTU2OTQyMzM0NicgdW5pcXVlX2lkPSc1RDhCNTVF\nRDNEOUJFNkMwJyBnZW5fdGltZT0nMTU2OTQwODk4OScgZXhwX3RpbWU9JzE1Njk0MTI1ODknIC8+\nPHJlZmVyZW5jZT48aWRfcmVmZXJlbmNlIHNyYz0nJyBkc3Q9JycgdW5pcXVlX2lkPScnIGdlbl90\naW1lPScnPgo8ZXJyb3IgY29kZXJyb3I9JzYwMjAnIGRlc2NyaXB0aW9uPScgICBhdCBhdXRoZXh0\nMi5sb2dpbndzZGwuVmFsaWRhVG9rZW5SZXF1ZXN0KFNTT1Rva2VuIG9SZXFUb2tlbikNCiAgIGF0\nIGF1dGhleHQyLmxvZ2lud3NkbC5Qcm9jZXNzVGlja2V0KFN0cmluZyBzUmVxKScgLz48dGlja2V0\nIHR5cGU9JycgLz48L2lkX3JlZmVyZW5jZT4KPC9yZWZlcmVuY2U+Cjwvc3NvPgqgggWXMIIFkzCC\nBHugAwIBAgICAM8wDQYJKoZIhvcNAQEFBQAwggETMQswCQYDVQQGEwJBUjEoMCYGA1UECBMfQ2l1\nZGFkIEF1dG9ub21hIGRlIEJ1ZW5vcyBBaXJlczEoMCYGA1UEBxMfQ2l1ZGFkIEF1dG9ub21hIGRl\nIEJ1ZW5vcyBBaXJlczE3MDUGA1UEChMuQWRtaW5pc3RyYWNpb24gTmFjaW9uYWwgZGUgbGEgU2Vn\ndXJpZGFkIFNvY2lhbDEqMCgGA1UECxMhR2VyZW5jaWEgZGUgU2VndXJpZGFkIEluZm9ybWF0aWNh\nMRwwGgYDVQQDExNDQSBTZXJ2aWRvcmVzIEFOU0VTMS0wKwYJKoZIhvcNAQkBFh5zZWdyZWRlc3Np\nc3RhYmllckBhbnNlcy5nb3YuYXIwHhcNMTMwMzIxMjA0NTE5WhcNMTYwMzIwMjA0NTE5WjBkMQsw\nCQYDVQQGEwJBUjENMAsGA1UECBMEQ0FCQTENMAsGA1UEBxMEQ0FCQTEOMAwGA1UEChMFQU5TRVMx\nDjAMBgNVBAsTBURHSUlUMRcwFQYDVQQDEw5hdXRoc2VydmVyaG9tbzCBnzANBgkqhkiG9w0BAQEF\nAAOBjQAwgYkCgYEAugZ4swC5FsF/W8LBWx+D5Ayd4WREGxjUchz2Cn9TcQJAfWQQwHE4QdwrngJF\nj4+tQLfBOK+yX+bGya26eRuZympBpBddT656/KC9a3DVswE0PQi+sMWafln+9LB389YF8GmpTjQX\nzCCgkw0jXoGrk3HpaO8GMdSllaNzxR9P4ssCAwEAAaOCAiAwggIcMA4GA1UdDwEB/wQEAwIE8DAT\nBgNVHSUEDDAKBggrBgEFBQcDATAdBgNVHQ4EFgQUb3j3j+P7YzZf9tFKGYqgKUDSnTAwggFFBgNV\nHSMEggE8MIIBOIAUcPSqk0dzEFMYyXa82zW1TBqrbMKhggEbpIIBFzCCARMxCzAJBgNVBAYTAkFS\nMSgwJgYDVQQIEx9DaXVkYWQgQXV0b25vbWEgZGUgQnVlbm9zIEFpcmVzMSgwJgYDVQQHEx9DaXVk\nYWQgQXV0b25vbWEgZGUgQnVlbm9zIEFpcmVzMTcwNQYDVQQKEy5BZG1pbmlzdHJhY2lvbiBOYWNp\nb25hbCBkZSBsYSBTZWd1cmlkYWQgU29jaWFsMSowKAYDVQQLEyFHZXJlbmNpYSBkZSBTZWd1cmlk\nYWQgSW5mb3JtYXRpY2ExHDAaBgNVBAMTE0NBIFNlcnZpZG9yZXMgQU5TRVMxLTArBgkqhkiG9w0B\nCQEWHnNlZ3JlZGVzc2lzdGFiaWVyQGFuc2VzLmdvdi5hcoIBADBABgNVHR8EOTA3MDWgM6Axhi9o\ndHRwOi8vd3d3LmFuc2VzLmdvdi5hci9jZXJ0c2VydmVyL2Fuc2Vzc3NsLmNybDBLBggrBgEFBQcB\nAQQ/MD0wOwYIKwYBBQUHMAKGL2h0dHA6Ly93d3cuYW5zZXMuZ292LmFyL2NlcnRzZXJ2ZXIvYW5z\nZXNzc2wuY3J0MA0GCSqGSIb3DQEBBQUAA4IBAQCFfqBZFI7Qj6T2Dl5MAS/ADhWvmZwdXqXn3noe\nWKdDRu18PdL9Idn81lZuXyuZuiG+P7s/JF7FkWeAVGH3qTqW/dLnQ5bRiu2taPkS+NHLBURE22Lq\nDLXVF47qd1O7QAENmENww3a2hfKXSeFweBj5P2YpLbXrCbrO7jUG5dfMXBEbg63WNEAjXHSceNmV\n6qkRDDGRudo+qrfir0kMkEJ6E3lZcfS+a0FjagfIZgFi5O+4g8osMBNML84IjTbbJggdw+X8KHVZ\nERi8XFO8fBlovmQ6b9HAHuEaJWbRUI5db9YyOXzhHjao8Q080C4lbZ8F3g5uW3rVFXtjo+S9Oiny\nMYIBwzCCAb8CAQEwggEbMIIBEzELMAkGA1UEBhMCQVIxKDAmBgNVBAgTH0NpdWRhZCBBdXRvbm9t\nYSBkZSBCdWVub3MgQWlyZXMxKDAmBgNVBAcTH0NpdWRhZCBBdXRvbm9tYSBkZSBCdWVub3MgQWly\nZXMxNzA1BgNVBAoTLkFkbWluaXN0cmFjaW9uIE5hY2lvbmFsIGRlIGxhIFNlZ3VyaWRhZCBTb2Np\nYWwxKjAoBgNVBAsTIUdlcmVuY2lhIGRlIFNlZ3VyaWRhZCBJbmZvcm1hdGljYTEcMBoGA1UEAxMT\nQ0EgU2Vydmlkb3JlcyBBTlNFUzEtMCsGCSqGSIb3DQEJARYec2VncmVkZXNzaXN0YWJpZXJAYW5z\nZXMuZ292LmFyAgIAzzAJBgUrDgMCGgUAMA0GCSqGSIb3DQEBAQUABIGAqsGLhsHDoYdKeZXRVdPv\n7GWtVA3zXITWN5TQkWHH1tzSowVknrdGEpbWKi2Ti2JSLyrHgFvECYqPXBK89WNMvWjelYoQyAME\ng2gjMr8qgyIQXxcgxyA29nfJRBkY5mMt8T9btitLhuFJ7llZSZiGdGl42LF3hQrlrtNWUsOFopM=\n-----END PKCS7-----";

			// The decoded text is not kept, but a malformed block throws here, so the rest of the
			// run is skipped through the catch below.
			AnsesSecurityAccess.decodeBase64(pk7);

			String originalInput = "test input";
			String encodedString = AnsesSecurityAccess.encodeBase64(originalInput);
			// Should print "test input" again, since encodeBase64 and decodeBase64 use the same
			// default charset.
			System.out.println(AnsesSecurityAccess.decodeBase64(encodedString));

			Date date = new Date();
			// Milliseconds divided by 1000 with integer division gives whole epoch seconds, for
			// example 5,999 ms becomes 5 s.
			long gen_time = date.getTime() / 1000;

			// This Calendar is created after the Date above, so its instant can be a few
			// milliseconds later than gen_time's source.
			Calendar cal = Calendar.getInstance();
			System.out.println("Actual: " + cal.getTime());

			System.out.println(gen_time);

			// One hour is added to the calendar, so exp_time comes out as gen_time plus 3600, or
			// plus 3601 when the millisecond gap between the two clocks crosses a second boundary.
			cal.add(Calendar.HOUR, 1);
			Date oneHourLater = cal.getTime();

			System.out.println("En una Hora: " + cal.getTime());
			long exp_time = oneHourLater.getTime() / 1000;

			System.out.println(exp_time);

			// The login request uses single-quoted attributes, and gen_time and exp_time are
			// spliced in as plain decimal digits.
			String msj = "<?xml version='1.0' encoding='utf-8'?><sso>";
			msj = msj + "<id src='CN=sender.example/serialNumber=CUIT 30000000000' dst='cn=AuthServer, ou=USI, o=ANSES, c=AR'";
			msj = msj + " unique_id='ANSES1TEST' gen_time='" + gen_time + "' exp_time='" + exp_time + "' />";
			msj = msj + "<operation type='login' >";
			msj = msj + "<login entity='30000000000'";
			msj = msj + " system='secoda'";
			msj = msj + " username='30000000000'";
			msj = msj + " authmethod='Ticket' >";
			msj = msj + "</login>";
			msj = msj + "</operation>";
			msj = msj + "</sso>";

			System.out.println("Original Message : " + msj);
			// getBytes uses the platform default charset, and the message is all ASCII, so these
			// bytes match the UTF-8 the header declares.
			byte[] stringToEncrypt = msj.getBytes();
			// The bytes are enveloped for the loaded certificate's public key, so only the
			// keystore's matching private key can open them again below.
			byte[] encryptedData = AnsesSecurityAccess.encryptData(stringToEncrypt);
			System.out.println("Encrypted Message : ");

			// The output is DER-encoded binary, so printing it as a String shows unreadable
			// characters.
			System.out.println(new String(encryptedData));

			// Decryption succeeds only because the private key and the certificate come from the
			// same keystore alias.
			byte[] rawData = AnsesSecurityAccess.decryptData(encryptedData);
			String decryptedMessage = new String(rawData);
			System.out.println("Decrypted Message : " + decryptedMessage);

			// The signed bytes are discarded, so this call only shows that signing works before
			// the Base64 variant below.
			AnsesSecurityAccess.signData(rawData);
			// rawData goes to a String and back to bytes inside signDataBase64, which round-trips
			// unchanged for this ASCII message.
			System.out.println("signData base64" + AnsesSecurityAccess.signDataBase64(new String(rawData)));

			System.out.println("Sali");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
