/*
 * Shares a G3ConnectivityTransfer through the ProStorage backend under a key held by the caller.
 * The upload serializes the transfer to JSON, encrypts it with AES under a 32-byte key, stores it
 * under the SHA-256 hash of that key and returns the key as hex. getTransferData reverses this: it
 * hashes the decoded key to find the data and decrypts it with that key. The backend receives the
 * hash and the ciphertext but not the key itself.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.util.Hex;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMapping;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.prostorage.dto.G3ConnectivityTransfer;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the G3ConnectivityService
 */
public class G3ConnectivityServiceImpl implements G3ConnectivityService {

    private final CryptoEngine crypt;
    private final Shell shell;

    G3ConnectivityServiceImpl( final Shell shell ) {
        this.shell = shell;
        crypt = CryptoEngine.getSoftwareCrypt();
    }

    @Override
    @Nonnull
    public String uploadTransferData( @Nonnull final G3ConnectivityTransfer data, @Nullable final String key ) {

        if( data == null ) {
            throw new BadArgumentException( "Given data isn't initialized." );
        }

        // The caller's object is changed before serialization so the app id is part of the
        // encrypted data.
        data.setAppId( shell.getAppId() );

        try {

            final byte[] rawPrivateKey;

            // A null or empty key gets a fresh random 32-byte key; otherwise the hex string is
            // decoded, so 64 hex characters give 32 bytes.
            if( key == null || key.length() == 0 ) {
                rawPrivateKey = crypt.random( 32 );
            } else {
                rawPrivateKey = Hex.decodeHexString( key );
            }

            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final JsonMapping mapper = (JsonMapping) JsonMappingFactory.tolerantFactory().getCodec();

            mapper.writeValue( byteArrayOutputStream, data );

            final byte[] encryptedData = crypt.aesEncrypt( rawPrivateKey, byteArrayOutputStream.toByteArray() );
            final com.jalmenex.life.prostorage.api.G3ConnectivityService g3ConnectivityService = shell.getBackendProxyFactory()
                    .createProxy( "ProStorage", com.jalmenex.life.prostorage.api.G3ConnectivityService.class );

            // The hash of the key, not the key itself, is the lookup id on the backend.
            g3ConnectivityService.uploadTransferData( crypt.sha256( rawPrivateKey ), encryptedData );

            // The returned hex token is the only way to rebuild the key for getTransferData.
            return Hex.encodeHexString( rawPrivateKey );

        } catch( GeneralSecurityException e ) {
            throw new BadStateException( e.getMessage() );
        } catch( IOException e ) {
            throw new BadStateException( e.getMessage() );
        }
    }

    @Override
    @Nonnull
    public G3ConnectivityTransfer getTransferData( @Nonnull final String key ) {

        if( key == null || key.length() == 0 ) {
            throw new BadArgumentException( "The given token is empty." );
        }

        final byte[] rawPrivateKey = Hex.decodeHexString( key );

        final com.jalmenex.life.prostorage.api.G3ConnectivityService g3ConnectivityService = shell.getBackendProxyFactory()
                .createProxy( "ProStorage", com.jalmenex.life.prostorage.api.G3ConnectivityService.class );
        // Hashing the decoded key must reproduce the id that uploadTransferData stored the data
        // under.
        final byte[] encryptedData = g3ConnectivityService.getTransferData( crypt.sha256( rawPrivateKey ) );

        // Stays null when the backend returns no data for that hash.
        G3ConnectivityTransfer result = null;
        if( encryptedData != null ) {
            try {
                // Decryption or JSON parsing failures become BadStateException carrying only the
                // message.
                final byte[] bytes = crypt.aesDecrypt( rawPrivateKey, encryptedData );
                result = JsonMapper.fromJson( JsonMappingFactory.tolerantFactory(), bytes, G3ConnectivityTransfer.class );
            } catch( GeneralSecurityException e ) {
                throw new BadStateException( e.getMessage() );
            } catch( IOException e ) {
                throw new BadStateException( e.getMessage() );
            }
        }

        return result;
    }
}
