/*
 * Builds the pay-done-order request for an order, with an optional 3-D Secure flag and an
 * RSA-encrypted verification value. Each optional setter adds its data parameter at once, so it
 * has to run before payDoneOrder, which adds order_id, sets the protocol and calls push. encrypt
 * and publicKeyObject turn Base64 key text into an RSA public key and return the ciphertext as
 * Base64 text. getResponseClass names PayDoneOrderResponse, an entity that carries one Invoice and
 * can pass through an Android Parcel.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Invoice;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class IQPayDoneOrder extends IQWebService {
    public static final String PUBLIC_KE2 = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvvp3AWxd5P0Xkf44QP+g\n" +
            "zNCJ1GiTIyBtQRUcO2gF0McnhURCnTolqoSauQGOL9aXuzpceDwwY0SKZxzSlSTt\n" +
            "D9YmfThtXTplU/jNBlDNumOk9he2WzAFN+kAJwgeBPp8JVM7VPn7QSMWf7xwFTyB\n" +
            "id7FZGX45VNGhOGdRxQz4y5zcLoqCb4FFWoh51wlr9Koi1210IR04wlHQNGXTcRG\n" +
            "FxA+uWNkfqCRVqSI/aoen80hFB8FkKmQUAcDPzWWyCZiD/zx/YNdfCGlciMpPJGL\n" +
            "yysr0H0PFaGAwQioVUDcBg/Qonvh5YKxsmtUEjwkJnEJqnyLEbJIL6XqH1e0vT8t\n" +
            "0wIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    public static final String PUBLIC_KE3 = "-----BEGIN PUBLIC KEY-----\\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApoaHjTFPp9+5+m24vqrt\\n" +
            "NoH40Wy70VfbInYmPqjKtDOv2d5rqdnoXtyzeMeInbuTItqFfnbw6NEOsTprEwNN\\n" +
            "wH52bAaA5qwk05vzaKyfeea4v4LwUd1jzhzeKiKz9qUieehCUrrb27yIw/Jqm/zO\\n" +
            "ExxNSJV1+mnffX7PX/YTWFCdW4QlP/NM/ykLvfenxHyYtxb17t30DHB/dI2Rkh3B\\n" +
            "s3E9fXqHYQp/Cd8zmGUs0KVMEVsbQIhNdkyA++QiDC7JQ2vIzvvkDK2zdphDOaU9\\n" +
            "CBmJzaTA40Y/4AfuUr41u7OWDf7CSMoOIBa0dhuAqnZ+PLNblhZVzHLU0xzZxV9A\\n" +
            "kQIDAQAB\\n" +
            "-----END PUBLIC KEY-----";

    /**
     * Holds only the Base64 body of the key, with no PEM header, footer or line breaks;
     * setVerificationValue passes this key to encrypt.
     */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApoaHjTFPp9+5+m24vqrt" +
            "NoH40Wy70VfbInYmPqjKtDOv2d5rqdnoXtyzeMeInbuTItqFfnbw6NEOsTprEwNN" +
            "wH52bAaA5qwk05vzaKyfeea4v4LwUd1jzhzeKiKz9qUieehCUrrb27yIw/Jqm/zO" +
            "ExxNSJV1+mnffX7PX/YTWFCdW4QlP/NM/ykLvfenxHyYtxb17t30DHB/dI2Rkh3B" +
            "s3E9fXqHYQp/Cd8zmGUs0KVMEVsbQIhNdkyA++QiDC7JQ2vIzvvkDK2zdphDOaU9" +
            "CBmJzaTA40Y/4AfuUr41u7OWDf7CSMoOIBa0dhuAqnZ+PLNblhZVzHLU0xzZxV9A" +
            "kQIDAQAB";

    /**
     * Defaults to false and changes only through the setter, which also adds it as a request
     * parameter. Until the setter runs, no requirementThreeDSecureVerification parameter is added.
     */
    private boolean requirementThreeDSecureVerification = false;

    public IQPayDoneOrder(Context context) {
        super(context);
    }

    /**
     * Returns the last value given to the setter, or false; it does not read the request
     * parameters back.
     */
    public boolean isRequirementThreeDSecureVerification(){
        return requirementThreeDSecureVerification;
    }

    public void setRequirementThreeDSecureVerification(boolean requirementThreeDSecureVerification) {
        this.requirementThreeDSecureVerification = requirementThreeDSecureVerification;
        addDataParam("requirementThreeDSecureVerification", requirementThreeDSecureVerification);
    }

    /**
     * Encrypts the value with PUBLIC_KEY and adds the Base64 ciphertext as
     * encrypted_verification_value; the plain value is never added. Any checked crypto failure is
     * rethrown wrapped in RuntimeException, so callers need no try block. A null value fails
     * inside encrypt and comes back wrapped the same way.
     */
    public void setVerificationValue(String verificationValue) {
        try {
            addDataParam("encrypted_verification_value", encrypt(verificationValue, PUBLIC_KEY));
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Encrypts the payload as a single RSA block with PKCS#1 v1.5 padding, taking its bytes in the
     * platform default charset, and Base64-encodes the result without line breaks. The padding
     * limits the payload to the key's byte length minus 11, and longer input makes doFinal fail.
     * Because the padding is random, the same payload gives different text on each call.
     */
    public static String encrypt(String payload, String publicKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKeyObject(publicKey));
        String retval = Base64.encodeToString(cipher.doFinal(payload.getBytes()), Base64.NO_WRAP);
        return retval;
    }

    /**
     * Decodes the Base64 text to bytes and reads them as an X.509-encoded RSA public key. Text
     * that is not valid Base64 makes Base64.decode throw IllegalArgumentException, and bytes that
     * do not form such a key raise InvalidKeySpecException.
     */
    private static PublicKey publicKeyObject(String key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] publicBytes = Base64.decode(key, Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        return pubKey;
    }

    /**
     * Adds order_id, sets the protocol and pushes pay-done-order; the optional setters must
     * already have run for their parameters to be part of this push.
     */
    public void payDoneOrder(int orderId, IQWebServiceProtocol protocol) {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        push("pay-done-order");
    }

    /**
     * The argument, named actionName here, is ignored; every reply is mapped to
     * PayDoneOrderResponse.
     */
    @Override
    protected Class<? extends EntityObject> getResponseClass(String actionName) {
        return PayDoneOrderResponse.class;
    }


    /**
     * Reply entity holding one Invoice, which is the only field written to and read from a Parcel.
     */
    public static class PayDoneOrderResponse extends EntityObject {
        public Invoice invoice;

        public PayDoneOrderResponse() {
            super();
        }

        public PayDoneOrderResponse(Parcel in) {
            super(in);
        }

        /**
         * writeToParcel and readFromParcel must handle the same fields in the same order, so a new
         * field has to be added to both.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.invoice, flags);
        }

        @Override
        protected void readFromParcel(Parcel in) {
            this.invoice = in.readParcelable(Invoice.class.getClassLoader());
        }

        /**
         * Android uses this static CREATOR to rebuild instances from a Parcel; createFromParcel
         * goes through the Parcel constructor.
         */
        public static final Parcelable.Creator<PayDoneOrderResponse> CREATOR = new Parcelable.Creator<PayDoneOrderResponse>() {
            @Override
            public PayDoneOrderResponse createFromParcel(Parcel source) {
                return new PayDoneOrderResponse(source);
            }

            @Override
            public PayDoneOrderResponse[] newArray(int size) {
                return new PayDoneOrderResponse[size];
            }
        };
    }
}
