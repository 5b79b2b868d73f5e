/*
 * Encrypts a text longer than one RSA block with RSAUtils and a fresh 1024-bit public key. It then
 * decrypts block by block with the private key and expects the original UTF-8 text back.
 */
package com.quarinor.speaker.player.util;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track-link request is RSA-encrypted with the login's public key (MhdMusicApi). */
@RunWith(RobolectricTestRunner.class)
public class RSAUtilsTest {

    @Test
    public void textLongerThanOneBlockDecryptsWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte cipher blocks; with PKCS#1 padding each block holds at
        // most 117 bytes of plain text.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        StringBuilder text = new StringBuilder("{\"trackId\":\"100_kw_MUSIC_438658\",\"bitrate\":128,");
        // More than 300 chars, with multibyte characters, so the text needs several blocks.
        while (text.length() < 300) {
            text.append("\"醉赤壁\":0,");
        }

        byte[] sealed = Base64.decode(RSAUtils.encryptByPublicKey(text.toString(), publicKey), Base64.DEFAULT);

        // Each block is encrypted separately, so the output length is a whole number of 128-byte
        // blocks.
        assertEquals(0, sealed.length % 128);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Decrypts each 128-byte block on its own and joins the results. Decoding as UTF-8 only at
        // the end keeps characters split across two blocks intact.
        for (int i = 0; i < sealed.length; i += 128) {
            plain.write(cipher.doFinal(Arrays.copyOfRange(sealed, i, i + 128)));
        }
        assertEquals(text.toString(), new String(plain.toByteArray(), StandardCharsets.UTF_8));
    }
}
