/*
 * Tests the KMIP TTLV codec: encoding keys, parsing a fixed response message and encoding it back
 * byte for byte, JSON output, conversion of DSA and DH keys between the JDK's encodings and the
 * KMIP transparent forms, child-count bounds and optional children of structures, and low-level
 * value encodings and read errors. Inputs are either hex strings turned into bytes by bytes() or
 * TTLV trees built with att() and response(). Each is parsed through read(), which reads a single
 * TTLV item from a byte stream.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.codec.Hex;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.CryptographicAlgorithm;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.KeyFormatType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.RevocationReasonCode;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.SplitKeyMethod;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KmipTest {

    // A Revoke response: header (protocol 1.1, time stamp 0x47DA67F8 s, batch count 1), one batch
    // item (Operation Revoke, ResultStatus Success, payload UniqueIdentifier "1").
    private static final String REVOKE_RESPONSE = "42007B0100000090"
            + "42007A0100000048" + "420069010000002042006A02000000040000000100000000" + "42006B02000000040000000100000000"
            + "42009209000000080000000047DA67F8" + "42000D02000000040000000100000000"
            + "42000F0100000038" + "42005C05000000040000001300000000" + "42007F05000000040000000000000000"
            + "42007C0100000010" + "4200940700000001" + "3100000000000000";

    @Test
    public void symmetricKeyEncodesAsTtlv() throws Exception {
        // A raw-format AES key made of 16 zero bytes.
        SymmetricKey key = SymmetricKey.raw(new SecretKeySpec(new byte[16], "AES"));
        String hex = Hex.b2s(key.encode());
        // 192 hex digits are 96 bytes; every TTLV item is padded to a multiple of 8 bytes.
        assertEquals(192, hex.length());
        assertTrue(hex.startsWith("42008F0100000058" + "4200400100000050" + "42004205000000040000000100000000"));
        assertTrue(hex.contains("42002805000000040000000300000000"));
        assertTrue(hex.contains("42002A02000000040000008000000000"));

        // The transparent form wraps the bytes in KeyMaterial { Key }, and parses back to the raw form.
        SymmetricKey transparent = SymmetricKey.transparent(new SecretKeySpec(new byte[16], "AES"));
        assertTrue(Hex.b2s(transparent.encode()).contains("42004205000000040000000700000000"
                + "42004501000000204200430100000018" + "42003F0800000010"));
        SymmetricKey parsed = new SymmetricKey(read(transparent.encode()));
        // The parsed transparent key block, converted back to raw format, must encode exactly like
        // the key block built raw.
        assertArrayEquals(key.getKeyBlock().encode(), parsed.getKeyBlock().getAsFormatType(KeyFormatType.Raw).encode());

        try {
            // An algorithm name the codec does not know is rejected with NoSuchAlgorithmException.
            SymmetricKey.raw(new SecretKeySpec(new byte[16], "Foo"));
            fail();
        } catch (NoSuchAlgorithmException e) {
            assertTrue(e.getMessage().endsWith("does not support algorithm: Foo"));
        }
    }

    @Test
    public void revokeResponseParsesAndEncodesBack() throws Exception {
        byte[] bytes = bytes(REVOKE_RESPONSE);
        ResponseMessage message = new ResponseMessage(read(bytes));
        assertEquals(1, message.getBatchCount());
        // The message carries its time stamp in whole seconds, and getTime() gives that value
        // times 1000 in milliseconds.
        assertEquals(1205495800000L, message.getTimeStamp().getTime());
        assertEquals("1", message.getRevokeResponse(0).getUniqueIdentifier());
        // Encoding the parsed message gives back exactly the input bytes.
        assertArrayEquals(bytes, message.encode());

        try {
            // Asking a batch item for the wrong operation's response throws, with a message naming
            // the expected and the actual operation.
            new ResponseMessage(read(bytes)).getCreateResponse(0);
            fail();
        } catch (CodecException e) {
            assertEquals("CreateOperation: expected Create, got Revoke", e.getMessage());
        }
        try {
            // Only the first 20 bytes are given, so the reader hits the end of the stream inside
            // an item and reports how many bytes it had read.
            read(Arrays.copyOf(bytes, 20));
            fail();
        } catch (TTLVReadException e) {
            assertTrue(e.eos());
            assertEquals(20, e.numBytesRead());
        }
    }

    @Test
    public void ttlvStringifiesAsJson() {
        // Each item becomes an object with tag, type and value; enumerations show their name,
        // structures list their children indented, and quotes in text are escaped.
        assertEquals("{\"tag\":\"BatchCount\", \"type\":\"Integer\", \"value\":1}",
                TTLVJSON.stringify(TTLV.integer(Tag.BatchCount, 1).toMap()));
        assertEquals("{\"tag\":\"RevocationReason\", \"type\":\"Structure\", \"value\":[\n"
                + "    {\"tag\":\"RevocationReasonCode\", \"type\":\"Enumeration\", \"value\":\"KeyCompromise\"},\n"
                + "    {\"tag\":\"RevocationMessage\", \"type\":\"TextString\", \"value\":\"lost \\\"key\\\"\"}\n"
                + "  ]}", new RevocationReason(RevocationReasonCode.KeyCompromise, "lost \"key\"").toString());
    }

    @Test
    public void dsaAndDhKeysConvertToTransparentKeyMaterialAndBack() throws Exception {
        KeyPair dsa = KeyPairGenerator.getInstance("DSA").generateKeyPair();
        // Both DSA keys convert to the KMIP form and back to the same encoded bytes.
        assertArrayEquals(dsa.getPublic().getEncoded(), TransparentDSAPublicKey.fromX509(dsa.getPublic().getEncoded()).getEncoded());
        assertArrayEquals(dsa.getPrivate().getEncoded(), TransparentDSAPrivateKey.fromPk8(dsa.getPrivate().getEncoded()).getEncoded());

        // The JDK also encodes the private value length, which the KMIP form does not carry.
        DHPublicKey dh = (DHPublicKey) KeyPairGenerator.getInstance("DH").generateKeyPair().getPublic();
        TransparentDHPublicKey kmip = TransparentDHPublicKey.fromX509(dh.getEncoded());
        // The KMIP form is encoded back to X.509 and read by the JDK, so only Y and the prime P
        // are compared instead of the raw bytes.
        DHPublicKey back = (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(kmip.getEncoded()));
        assertEquals(dh.getY(), back.getY());
        assertEquals(dh.getParams().getP(), back.getParams().getP());

        try {
            TransparentDSAPublicKey.fromX509(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
            fail();
        } catch (CodecException e) {
            // For a public key of another algorithm the message shows the input's leading bytes in
            // hex.
            assertTrue(e.getMessage().startsWith("Expected X.509 with DSA, got: 30"));
        }
        // a private key that is no DSA key is refused without its bytes in the message
        try {
            TransparentDSAPrivateKey.fromPk8(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
            fail();
        } catch (CodecException e) {
            assertEquals("Expected PKCS#8 with DSA", e.getMessage());
        }
    }

    @Test
    public void structureBoundsAndOptionalChildren() throws Exception {
        // A bound of 0 is no bound: a row count followed by any number of result sets.
        TTLV payload = new TTLV(Tag.ResponsePayload, TTLV.integer(Tag.SQLRowCount, 2),
                new TTLV(Tag.SQLResultSet, att("id", TTLV.integer(Tag.AttributeValue, 7)), att("name", TTLV.textString(Tag.AttributeValue, "a"))),
                new TTLV(Tag.SQLResultSet, att("id", TTLV.integer(Tag.AttributeValue, 8))));
        // The payload is wrapped in a one-item SQLSelect response, encoded, read and parsed as a
        // response message.
        ResponseMessage message = new ResponseMessage(read(response(Operation.SQLSelect, payload).encode()));
        SQLSelectResponse select = message.getSQLSelectResponse(0);
        assertEquals(2, select.getRowCount());
        // Each result set is a map from attribute name to value, in attribute order.
        assertEquals("{id=7, name=a}", select.getResultSet().get(0).toString());
        assertEquals(8, select.getResultSet().get(1).get("id"));

        // An upper bound is enforced.
        TTLV reason = new RevocationReason(RevocationReasonCode.Superseded, "m");
        try {
            // Repeating the second child gives three children, one over the upper bound of 2.
            new RevocationReason(new TTLV(Tag.RevocationReason, reason.get(0), reason.get(1), reason.get(1)));
            fail();
        } catch (CodecException e) {
            assertEquals("RevocationReason: expected 1 to 2 children, got 3", e.getMessage());
        }

        // The optional prime field size is found by its tag; a null one is left out.
        KeyBlock block = SymmetricKey.raw(CryptographicAlgorithm.AES, new byte[16]).getKeyBlock();
        // The prime field size 65537 survives encoding and parsing.
        SplitKey withPrime = new SplitKey(read(new SplitKey(3, 1, 2, SplitKeyMethod.PolynomialPrimeField, BigInteger.valueOf(65537), block).encode()));
        assertEquals(BigInteger.valueOf(65537), withPrime.getPrimeFieldSize());
        assertEquals(SplitKeyMethod.PolynomialPrimeField, withPrime.getSplitKeyMethod());
        // With XOR and a null prime the field is not encoded, so parsing gives null, while the key
        // block still round-trips.
        SplitKey without = new SplitKey(read(new SplitKey(3, 1, 2, SplitKeyMethod.XOR, null, block).encode()));
        assertNull(without.getPrimeFieldSize());
        assertArrayEquals(block.encode(), without.getKeyBlock().encode());
    }

    @Test
    public void ttlvValueEncodingAndReadErrors() throws Exception {
        // BigInteger is two's complement, sign-extended to 8 bytes.
        TTLV p = TTLV.bigInteger(Tag.P, BigInteger.valueOf(-129));
        // -129 in two's complement ends in the bytes FF 7F and is sign-extended with FF bytes to 8
        // bytes.
        assertEquals("42005E0400000008FFFFFFFFFFFFFF7F", Hex.b2s(p.encode()));
        assertEquals(BigInteger.valueOf(-129), read(p.encode()).getValueBigInteger());
        // DateTime drops milliseconds; an unknown tag still decodes and encodes.
        assertEquals(new Date(5000), read(TTLV.dateTime(Tag.TimeStamp, new Date(5999)).encode()).getValueDate());
        byte[] unknown = bytes("5400990700000003616263" + "0000000000");
        // An unknown tag decodes with a null tag and still encodes back to the same bytes.
        assertNull(read(unknown).getTag());
        assertArrayEquals(unknown, read(unknown).encode());

        // Each 8-byte header is followed by eight zero bytes; the reader rejects it after reading
        // just the header and does not report end of stream.
        for (String bad : new String[] {"42000D0B00000004", "42000D0200000008"}) {
            try {
                read(bytes(bad + "0000000000000000"));
                fail(bad);
            } catch (TTLVReadException e) {
                assertTrue(!e.eos() && e.numBytesRead() == 8);
            }
        }
    }

    /**
     * Builds an Attribute structure holding a name and a value, as used in the SQL result sets
     * above.
     */
    private static TTLV att(String name, TTLV value) {
        return new TTLV(Tag.Attribute, TTLV.textString(Tag.AttributeName, name), value);
    }

    private static TTLV response(Operation op, TTLV payload) {
        // The header names protocol version 1.2, the current time and a batch count of 1, with a
        // single batch item of the given operation and payload.
        TTLV version = new TTLV(Tag.ProtocolVersion, TTLV.integer(Tag.ProtocolVersionMajor, 1), TTLV.integer(Tag.ProtocolVersionMinor, 2));
        return new TTLV(Tag.ResponseMessage,
                new TTLV(Tag.ResponseHeader, version, TTLV.dateTime(Tag.TimeStamp, new Date()), TTLV.integer(Tag.BatchCount, 1)),
                new TTLV(Tag.BatchItem, op.ttlv(), payload));
    }

    /**
     * Reads a single TTLV item from the start of the bytes; a short or malformed input throws
     * TTLVReadException.
     */
    private static TTLV read(byte[] bytes) throws TTLVReadException {
        return TTLV.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Turns each pair of hex digits into one byte, so "4200" gives 0x42, 0x00; an odd last digit
     * is dropped because length / 2 rounds down.
     */
    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
