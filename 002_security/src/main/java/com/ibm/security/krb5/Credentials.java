package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * The credentials of a principal: a ticket with its session key, and the principal's own keys
 * where they are known. The JDK's Kerberos classes read credentials caches and renew tickets.
 */
public class Credentials {

    // the ticket, or null when only the principal's keys are held
    private final sun.security.krb5.Credentials ticket;

    private final PrincipalName client;

    private EncryptionKey[] serviceKeys;

    public Credentials(PrincipalName client, EncryptionKey key) {
        this(client, new EncryptionKey[] { key });
    }

    public Credentials(PrincipalName client, EncryptionKey[] serviceKeys) {
        this.ticket = null;
        this.client = client;
        this.serviceKeys = serviceKeys;
    }

    Credentials(sun.security.krb5.Credentials ticket) {
        this.ticket = ticket;
        this.client = new PrincipalName(ticket.getClient());
    }

    private static Credentials of(sun.security.krb5.Credentials ticket) {
        return ticket == null ? null : new Credentials(ticket);
    }

    /**
     * Returns the ticket-granting ticket of the client in the named cache (the default cache
     * when null), or null when there is none.
     */
    public static Credentials acquireTGTFromCache(PrincipalName client, String cacheName)
            throws KrbException, IOException {
        try {
            return of(sun.security.krb5.Credentials.acquireTGTFromCache(client == null ? null : client.toJdk(),
                    cacheName));
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * Returns the ticket-granting ticket of the client in the cache read from the stream.
     */
    public static Credentials acquireTGTFromCache(PrincipalName client, InputStream cache)
            throws KrbException, IOException {
        File file = File.createTempFile("krb5cc", null);
        try {
            Files.copy(cache, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return acquireTGTFromCache(client, file.getPath());
        } finally {
            file.delete();
        }
    }

    /**
     * Returns the credentials of the default cache, or null.
     */
    public static Credentials getDefaultNativeCreds() {
        return of(sun.security.krb5.Credentials.acquireDefaultCreds());
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return new PrincipalName(ticket.getServer());
    }

    public byte[] getEncoded() {
        return ticket.getEncoded();
    }

    public EncryptionKey getSessionKey() {
        return EncryptionKey.fromJdk(ticket.getSessionKey());
    }

    public boolean[] getFlags() {
        return ticket.getFlags();
    }

    public Date getAuthTime() {
        return ticket.getAuthTime();
    }

    public Date getStartTime() {
        return ticket.getStartTime();
    }

    public Date getEndTime() {
        return ticket.getEndTime();
    }

    public Date getRenewTill() {
        return ticket.getRenewTill();
    }

    public InetAddress[] getClientAddresses() {
        return ticket.getClientAddresses();
    }

    public boolean isRenewable() {
        return ticket.isRenewable();
    }

    public Credentials renew() throws KrbException, IOException {
        try {
            return new Credentials(ticket.renew());
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }
}
