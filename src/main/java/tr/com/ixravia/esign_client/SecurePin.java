/*
 * Each instance draws its own 256-bit key and 96-bit nonce, encrypts the PIN's UTF-8 bytes once in
 * the constructor, and keeps only the ciphertext. getPin decrypts with the same key and nonce on
 * every call. destroy zeroes the key and the ciphertext and sets the flag, after which getPin
 * throws IllegalStateException. getPin, isDestroyed and destroy share one lock.
 */
package tr.com.ixravia.esign_client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Doğrulanmış PIN'i bellekte şifreli tutar (AES-GCM, her örneğe ait rastgele anahtar).
 * PIN hiçbir zaman String olarak saklanmaz; geçici diziler kullanımdan sonra silinir.
 */
public class SecurePin {

	private final byte[] key = new byte[32];
	private final byte[] iv = new byte[12];
	private byte[] encrypted;
	private boolean destroyed = false;

	public SecurePin(char[] pin) throws Exception {
		SecureRandom random = new SecureRandom();
		random.nextBytes(key);
		random.nextBytes(iv);
		ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pin));
		// The encoder's backing array can be longer than its content, so only up to limit is
		// copied and the whole array is zeroed.
		byte[] plain = Arrays.copyOf(buffer.array(), buffer.limit());
		Arrays.fill(buffer.array(), (byte) 0);
		try {
			encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/** Her çağrıda çözülmüş yeni bir dizi döner; çağıran kullanımdan sonra silmelidir. */
	public synchronized char[] getPin() throws Exception {
		if (destroyed) {
			throw new IllegalStateException("PIN bellekten silinmiş.");
		}
		// GCM checks its 128-bit tag here and throws if the key, nonce and ciphertext do not
		// match.
		byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
		CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
		char[] pin = Arrays.copyOf(chars.array(), chars.limit());
		Arrays.fill(plain, (byte) 0);
		Arrays.fill(chars.array(), '\0');
		return pin;
	}

	public synchronized boolean isDestroyed() {
		return destroyed;
	}

	public synchronized void destroy() {
		Arrays.fill(key, (byte) 0);
		Arrays.fill(encrypted, (byte) 0);
		destroyed = true;
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
