package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.util.List;

public class KeyTypes3 {
    public static int getKeyType(KeyReference keyReference) {
        return getKeyType(keyReference, (int[])null);
    }

    public static int getKeyType(KeyReference keyReference, int[] proposedKeyTypes) {
        return getKeyType(keyReference, proposedKeyTypes, (Transport)null);
    }

    /**
     * Null arguments default to all key types and the shared transport. The outer loop runs over
     * the proposed types, so their order, not the alias order, picks the winner. Returns -1 when
     * there is no alias info or no match.
     */
    public static int getKeyType(KeyReference keyReference, int[] proposedKeyTypes, Transport transport) {
        if (proposedKeyTypes == null) {
            proposedKeyTypes = KeyTypes2.keyTypesKeys();
        }
        if (transport == null) {
            transport = SharedTransport.getSharedTransport();
        }
        List<KeyStoreAliasInfo> aliasInfos = new PrimusKeyStoreSpi(transport).getAliasInfos(keyReference);
        if (aliasInfos != null) {
            for (int proposedKeyType : proposedKeyTypes) {
                for (KeyStoreAliasInfo aliasInfo : aliasInfos) {
                    if (aliasInfo.type == proposedKeyType) {
                        return aliasInfo.type;
                    }
                }
            }
        }
        return -1;
    }

    public static int[] getKeyTypeOrAll(KeyReference keyReference) {
        return getKeyTypeOrAll(keyReference, (int[])null);
    }

    public static int[] getKeyTypeOrAll(KeyReference keyReference, int[] proposedKeyTypes) {
        return getKeyTypeOrAll(keyReference, proposedKeyTypes, (Transport)null);
    }

    /**
     * An unresolved type (-1) widens to every key type rather than failing, so callers can still
     * try each candidate.
     */
    public static int[] getKeyTypeOrAll(KeyReference keyReference, int[] proposedKeyTypes, Transport transport) {
        int singleKeyType = getKeyType(keyReference, proposedKeyTypes, transport);
        return singleKeyType == -1 ? KeyTypes2.keyTypesKeys() : new int[] { singleKeyType };
    }
}
