/*
 * Kerberos form of a GSS name: it turns strings, raw bytes, exported-name tokens or a ready
 * PrincipalName into one PrincipalName, and turns it back into text or bytes. String input goes
 * through importName, which checks and records the name type. It then calls resolveName, which
 * canonicalizes service@host names through DNS and adds a realm taken from the Kerberos
 * configuration or the host's domain, or adds the default realm to bare user names when one is
 * known. export writes a four-byte big-endian length followed by the encoded principal string, and
 * parseExportedName reads that layout back. Charset names, configuration keys and messages come
 * from a static table of decoded strings.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.EncodingPolicy;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5Name
    implements GSSNameSpi
{
    public Provider getProvider()
    {
        return Krb5MechFactory.getKrb5Provider();
    }

    /**
     * Methods below test this for null before they use it.
     */
    private PrincipalName principalName = null;

    private Debug debug = new Debug();
    /**
     * Recorded only by importName; names built from a PrincipalName or from an exported token
     * leave it null, so isAnonymousName is false for them.
     */
    private Oid nameTypeOid = null;

    ////////////////////////////////////////////////////////////////////////////
    // Encoded strings
    ////////////////////////////////////////////////////////////////////////////

    private static String strings[] = {
            decodeString(xorChars("")), //0
            decodeString(xorChars("")), //1
            decodeString(xorChars("")), //2
            decodeString(xorChars("")), //3
            decodeString(xorChars("")), //4
            decodeString(xorChars("")), //5
            decodeString(xorChars("")), //6
            decodeString(xorChars("")), //7
            decodeString(xorChars("")), //8
            decodeString(xorChars("")), //9
            decodeString(xorChars("")), //10
            decodeString(xorChars("")), //11
            decodeString(xorChars("")), //12
            decodeString(xorChars("")), //13
            decodeString(xorChars("")), //14
            decodeString(xorChars("")), //15
            decodeString(xorChars("")), //16
            decodeString(xorChars("")), //17
            decodeString(xorChars("")), //18
            decodeString(xorChars("")), //19
            decodeString(xorChars("")), //20
            decodeString(xorChars("")), //21
            decodeString(xorChars("")), //22
            decodeString(xorChars("")), //23
            decodeString(xorChars("")), //24
            decodeString(xorChars("")), //25
            decodeString(xorChars("")), //26
            decodeString(xorChars("")), //27
            decodeString(xorChars("")), //28
            decodeString(xorChars("")), //29
            decodeString(xorChars("")), //30
            decodeString(xorChars("")), //31
            decodeString(xorChars("")), //32
    };

    /**
     * Static fields initialize in text order, so the strings table above is filled before this
     * line and before the static block reads index 32. This charset is shared by all instances,
     * and export reassigns it on every call.
     */
    private static Charset charset = Charset.forName(strings[1]);

    /**
     * Stays null if the OID cannot be built; the failure is only logged, so comparisons against it
     * just return false.
     */
    private static Oid krb5NameOid = null;

    static
    {
        try
        {
            krb5NameOid = new Oid(strings[32]);
        }
        catch (Exception e)
        {
            // A static block cannot use the instance debug field, so a fresh Debug logs the
            // failure.
            new Debug().out(Debug.CONFIG, decodeString(xorChars("")) + e);
        }
    }

    /**
     * Declared after the static block so that it captures krb5NameOid once the block has run;
     * moving it earlier would store null in the last slot.
     */
    private final static Oid supportedNameTypes[] = {
            // GSS Names
            GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME,
            GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME,
            GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS,

            // RFC 2743 name type 
            GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,

            // Krb5Name
            krb5NameOid,
    };

    /**
     * Anonymous names never compare equal, not even to themselves, and a Krb5Name without a
     * principal equals nothing; otherwise equality is PrincipalName.equals.
     */
    public boolean equals(GSSNameSpi name) throws GSSException
    {
        if ((name != null) && (name instanceof Krb5Name) && !isAnonymousName()
                && !name.isAnonymousName())
        {
            Krb5Name krb5Name = (Krb5Name) name;
            if ((principalName != null) && (krb5Name.principalName != null))
                return principalName.equals(krb5Name.principalName);
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Export this internal name. This method may be used to create a mechanism
     * specific, flat (enough), canonicalized representation of this name in the
     * form of mechanism specific exported name object, which can later be used
     * for comparison.
     * 
     * @return byte[] flattened canonicalized representation of this name
     */

    public byte[] export() throws GSSException
    {

        // A name without a principal exports as an empty array, with no length prefix.
        if (principalName == null)
            return (new byte[0]);
        else
        {

            try
            {
                String pname = principalName.toString();

                // The encoding policy is checked again on every export, and the result is stored
                // in the shared static charset.
                if (EncodingPolicy.useAlternateCharset())
                    charset = Charset.forName(strings[2]);
                else
                    charset = Charset.forName(strings[1]);

                byte[] data = pname.getBytes(charset);
                int mechNameLen = data.length;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Big-endian length prefix: a 20-byte name gives 00 00 00 14 followed by the 20
                // bytes, 24 bytes in all.
                baos.write((mechNameLen >>> 24) & 0xFF);
                baos.write((mechNameLen >>> 16) & 0xFF);
                baos.write((mechNameLen >>> 8) & 0xFF);
                baos.write((mechNameLen >>> 0) & 0xFF);
                baos.write(data, 0, mechNameLen);

                return (baos.toByteArray());
            }
            catch (Exception e)
            {
                // Any failure, including a charset lookup, is reported as BAD_NAME with the
                // exception text.
                I18NException.throwGSSException(GSSException.BAD_NAME,
                        0, strings[3],
                        new String[] { e.toString() });

                return null;
            }
        }
    }

    /**
     * Gets the mechanism type to which this name belongs.
     * 
     * @return The mechanism value
     */

    public Oid getMechanism()
    {

        return Krb5MechFactory.getKrb5MechOid();
    }

    @Override
    public String toString()
    {

        if (principalName != null)
            return (principalName.toString());
        else
            return (null);
    }

    /**
     * Tests to see if this name is an Anonymous Name.
     * 
     * @return True if this name is an Anonymous principal
     */

    public boolean isAnonymousName()
    {

        return nameTypeOid != null && nameTypeOid.equals(GSSName.NT_ANONYMOUS);
    }

    static Oid[] getSupportedNameTypes()
    {

        // Returns the same array instance on every call; importName checks name types against it.
        return (supportedNameTypes);
    }

    /**
     * Import the exported form of this name into this internal name
     * representation.
     * 
     * @param exportedName
     *            flattened canonicalized form of the external name
     * @return the principal name read from the exported form
     */

    private PrincipalName parseExportedName(byte[] exportedName)
            throws GSSException
    {

        int offset = 0;
        PrincipalName localPName = null;

        // The token must hold at least the four length bytes.
        if (exportedName.length < (offset + 4))
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0, strings[12],
                    new Integer[] { Integer.valueOf(exportedName.length) });

        // Rebuilds the big-endian length written by export: the bytes 00 00 01 02 give 258.
        int mechNameLen = ((exportedName[offset] & 0xFF) << 24)
                + ((exportedName[offset + 1] & 0xFF) << 16)
                + ((exportedName[offset + 2] & 0xFF) << 8)
                + ((exportedName[offset + 3] & 0xFF) << 0);

        offset += 4;

        // The declared length must fit within the bytes after the prefix; any bytes beyond it are
        // ignored.
        if (exportedName.length < (offset + mechNameLen))
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0, strings[12],
                    new Integer[] { Integer.valueOf(exportedName.length) });

        byte[] mechName = new byte[mechNameLen];
        System.arraycopy(exportedName, offset, mechName, 0, mechNameLen);

        String localName = null;

        // Decodes with the charset the policy selects, and falls back to the platform default
        // charset on any error.
        try
        {
            if (EncodingPolicy.useAlternateCharset())
                localName = new String(mechName, strings[2]);
            else
                localName = new String(mechName, strings[13]);
        }
        catch (Exception e)
        {
            localName = new String(mechName);
        }

        debug.out(Debug.CONFIG, strings[15] + localName);

        // Kerberos errors keep their return code in the GSSException; any other error is reported
        // with code 0.
        try
        {
            localPName = new PrincipalName(localName);
        }
        catch (KrbException e)
        {
            I18NException.throwGSSException(GSSException.BAD_NAME, e
                    .returnCode(), strings[11],
                    new String[] { e.toString() });
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0, strings[14],
                    new String[] { e.toString() });
        }

        return localPName;
    }

    private void importName(String nameString, Oid nameType)
            throws GSSException
    {

        // A null string is rejected. A null type defaults to a user name, and a type not in
        // supportedNameTypes fails with BAD_NAMETYPE.
        if (nameString == null)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0, strings[17]);

        if (nameType == null)
            nameType = GSSName.NT_USER_NAME;
        else if (!nameType.containedIn(getSupportedNameTypes()))
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                    0, strings[16],
                    new String[] { nameType.toString() });

        // The effective type, after defaulting, is what isAnonymousName tests later.
        nameTypeOid = nameType;
        resolveName(nameString, nameType);
    }

    /**
     * Constructor for internal name representation.
     * 
     * @param nameString
     *            String representation of the name
     * @param nameType
     *            Oid representing the name type to be used to interpret this
     *            name
     */

    Krb5Name(String nameString, Oid nameType) throws GSSException
    {

        importName(nameString, nameType);
    }

    /**
     * Constructor for internal name representation, also used for exported
     * names.
     * 
     * @param nameString
     *            byte[] representation of the name
     * @param nameType
     *            Oid representing the name type to be used to interpret this
     *            name
     */

    Krb5Name(byte[] nameString, Oid nameType) throws GSSException
    {

        if (nameString == null)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0, strings[17]);

        // Exported tokens are parsed directly and bypass importName, so no name type OID is
        // recorded. All other byte input is decoded to a string and imported with the given type.
        if ((nameType != null) && nameType.equals(GSSName.NT_EXPORT_NAME))
        {
            principalName = parseExportedName(nameString);
        }
        else
        {
            String localName = null;

            try
            {
                if (EncodingPolicy.useAlternateCharset())
                    localName = new String(nameString, strings[2]);
                else
                    localName = new String(nameString, strings[13]);
            }
            catch (UnsupportedEncodingException e)
            {
                localName = new String(nameString);
            }

            importName(localName, nameType);
        }
    }

    /**
     * Constructor for internal name representation
     * 
     * @param pname
     *            PrincipalName representing the native name to use
     */

    Krb5Name(PrincipalName pname) throws GSSException
    {

        // The principal is kept as given, with no resolution and no realm defaulting.
        if (pname == null)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0, strings[17]);

        principalName = pname;
    }

    private void resolveName(String nameString, Oid nameType)
            throws GSSException
    {

        String realmName = null;
        String cName = nameString;

        if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE)
                || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
        {
            // Canonicalize service@host, then take the realm from the
            // configuration or, failing that, from the host's domain.

            debug.out(Debug.CONFIG, strings[28] + nameString);

            String cHostName = canonicalizeHost(nameString);

            debug.out(Debug.CONFIG, strings[31] + cHostName);

            int i = -1;

            // i keeps the position of the first '@', which marks where the host part begins after
            // the replace below.
            if ((i = cHostName.indexOf('@')) == -1)
            {
                String at = strings[22];

                I18NException.throwGSSException(GSSException.BAD_NAME,
                        0, strings[24],
                        new String[] { at, cHostName });
            }

            // Every '@' becomes '/', turning service@host into the service/host form of a Kerberos
            // principal.
            cName = cHostName.replace('@', '/');
            String server = cName.substring(i + 1);

            // drop anything after the last ':'
            int pos = server.lastIndexOf(':');
            // The check pos > 0 leaves a host that starts with ':' untouched.
            if (pos > 0)
            {
                server = server.substring(0, pos);
            }
            debug.out(Debug.CONFIG, strings[21] + server);

            // A configured realm wins; the host's domain is used only when no realm is configured.
            realmName = getDefaultRealm();
            if (realmName == null)
            {
                String name = null;
                debug.out(Debug.CONFIG, strings[23]);

                // The domain is everything from the first dot onward, so a host with no dot yields
                // no realm and the name is rejected below.
                if ((i = server.indexOf('.')) != -1)
                    name = server.substring(i);

                if (name != null)
                {
                    debug.out(Debug.CONFIG, strings[26] + name);

                    if (realmName == null)
                    {
                        debug.out(Debug.CONFIG, strings[27]);
                        // Drops the leading dot and upper-cases the rest, so .example.com becomes
                        // EXAMPLE.COM.
                        realmName = name.substring(1).toUpperCase();
                    }
                }
            }

            if (realmName == null)
                I18NException.throwGSSException(GSSException.BAD_NAME,
                        0, strings[29],
                        new String[] { cName });

            debug.out(Debug.CONFIG, strings[30] + realmName);

            cName = cName + "" + realmName;

        }
        else if (nameType.equals(GSSName.NT_USER_NAME))
        {
            // A user name that already contains '@', or that has no known default realm, is left
            // unchanged; other name types pass through with no realm added.
            realmName = getDefaultRealm();
            if (cName.indexOf('@') == -1 && realmName != null)
                cName = cName + "" + realmName;
        }

        // Host-based types map to KRB_NT_SRV_HST, user and krb5NameOid types map to
        // KRB_NT_PRINCIPAL, and all others map to KRB_NT_UNKNOWN.
        int nt = Krb5Name.getNameTypeCode(nameType);

        try
        {

            principalName = new PrincipalName(cName, nt);

        }
        catch (KrbException e)
        {
            I18NException.throwGSSException(GSSException.BAD_NAME, e
                    .returnCode(), strings[11],
                    new String[] { e.toString() });
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0, strings[14],
                    new String[] { e.toString() });
        }

        debug.out(Debug.CONFIG, strings[25]
                + principalName.toString());
    }

    /**
     * Gets the string name type for this decoded name.
     * 
     * @return The decoded name type
     */

    public Oid getStringNameType()
    {

        // Maps the principal's Kerberos type code back to an OID. A code without a mapping makes
        // getNameTypeOid throw, and that exception is caught here so null is returned instead.
        if (principalName == null)
            return null;

        // This local variable shadows the nameTypeOid field, which stays untouched.
        Oid nameTypeOid = null;

        try
        {
            int nameTypeCode = principalName.getNameType();

            debug.out(Debug.CONFIG, strings[0] + nameTypeCode);
            nameTypeOid = Krb5Name.getNameTypeOid(nameTypeCode);

        }
        catch (Exception e)
        {
            nameTypeOid = null;
        }

        return (nameTypeOid);
    }

    private static Oid getNameTypeOid(int nameTypeCode) throws GSSException
    {

        Oid oid = null;

        switch (nameTypeCode)
        {
        // UNKNOWN and PRINCIPAL both map to the user name type, so an UNKNOWN principal reports
        // NT_USER_NAME, which getNameTypeCode would turn into KRB_NT_PRINCIPAL.
        case KerberosPrincipal.KRB_NT_UNKNOWN:
        case KerberosPrincipal.KRB_NT_PRINCIPAL:
            oid = GSSName.NT_USER_NAME;
            break;
        case KerberosPrincipal.KRB_NT_SRV_HST:
            oid = GSSName.NT_HOSTBASED_SERVICE;
            break;
        default:
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                    0, strings[4],
                    new Integer[] { Integer.valueOf(nameTypeCode) });
            break;
        }

        return (oid);
    }

    private static int getNameTypeCode(Oid oid) throws GSSException
    {

        int nameTypeCode = KerberosPrincipal.KRB_NT_UNKNOWN;

        if (oid.equals(GSSName.NT_USER_NAME)
                || oid.equals(Krb5Name.krb5NameOid))
            nameTypeCode = KerberosPrincipal.KRB_NT_PRINCIPAL;
        else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE)
                || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
            nameTypeCode = KerberosPrincipal.KRB_NT_SRV_HST;
        else
            nameTypeCode = KerberosPrincipal.KRB_NT_UNKNOWN;

        return nameTypeCode;
    }

    /**
     * Returns service@host with the host lower-cased and, when DNS allows, replaced by its
     * canonical name; the service part keeps its case.
     */
    private String canonicalizeHost(String nameString) throws GSSException
    {
        try
        {
            String at = String.valueOf('@');

            String hostname = null;
            String principalname = null;

            int i;
            // Without an '@', the whole string is the service and the local host name supplies the
            // host.
            if ((i = nameString.indexOf('@')) == -1)
            {
                hostname = InetAddress.getLocalHost().getHostName();
                principalname = nameString;
            }
            else
            {

                // Rejecting a leading '@' also guarantees i > 0, so charAt(i - 1) below stays in
                // range.
                if (nameString.startsWith(at) || nameString.endsWith(at))
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                            0, strings[7],
                            new String[] { nameString, at });

                // An '@' preceded by a backslash is refused.
                if (nameString.charAt(i - 1) == '\\')
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                            0, strings[10],
                            new String[] { nameString, at });

                // Only one '@' is allowed.
                if (nameString.indexOf('@', i + 1) != -1)
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                            0, strings[8],
                            new String[] { nameString, at });

                hostname = nameString.substring(i + 1);
                principalname = nameString.substring(0, i);

            }

            String canonicalName = null;

            try
            {
                // resolve the address, then look it up again to get the
                // canonical host name
                InetAddress address = InetAddress.getByName(hostname);
                // Looking up the numeric address again makes getHostName do a reverse lookup, so
                // it returns the DNS name of the address rather than the name given. If the
                // reverse lookup fails, the address text itself becomes the host.
                address = InetAddress.getByName(address.getHostAddress());
                canonicalName = address.getHostName();

                debug.out(Debug.CONFIG, strings[6] + canonicalName);
            }
            catch (Exception e)
            {
                // Any lookup failure keeps the host as given.
                debug.out(Debug.CONFIG, strings[9]);
                canonicalName = null;
            }

            if (canonicalName != null)
                hostname = canonicalName;

            return (principalname + at + hostname.toLowerCase());

        }
        catch (GSSException gse)
        {
            // Validation errors raised above pass through unchanged instead of being rewrapped as
            // FAILURE; other errors, such as an unknown local host, become FAILURE.
            throw gse;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, strings[5],
                    new String[] { e.toString() });

            return null;
        }
    }

    // realm of this name, or the default realm
    String getRealm()
    {

        String realm = null;

        if (principalName != null)
            realm = principalName.getRealmString();

        // Falls back to the default realm when there is no principal or when the principal has no
        // realm.
        if (realm == null)
            realm = getDefaultRealm();

        return realm;
    }

    PrincipalName getPrincipalName()
    {

        // Returns the held object itself.
        return principalName;
    }

    static String getPrincipalString(String nameString) throws GSSException
    {

        return toPrincipalName(nameString).toString();
    }

    static PrincipalName toPrincipalName(String nameString) throws GSSException
    {

        String name = null;

        // A null name is replaced by a fixed name from the strings table, and every name here is
        // parsed as a host-based service.
        if (nameString == null)
            name = strings[18];
        else
            name = nameString;

        return new Krb5Name(name, GSSName.NT_HOSTBASED_SERVICE)
                .getPrincipalName();
    }

    static String getDefaultRealm()
    {

        Config config = null;

        try
        {
            // An unreadable Kerberos configuration means there is no default realm, which is
            // signalled by returning null.
            config = Config.getInstance();
        }
        catch (KrbException ke)
        {
            return null;
        }

        String realm = null;

        // A value under the keys from the strings table takes priority. Only when it is missing is
        // the configuration's own default realm used, and a KrbException there also yields null.
        realm = config.getDefault(strings[19],
                strings[20]);

        if (realm == null)
            try
            {
                realm = config.getDefaultRealm();
            }
            catch (KrbException ex)
            {
            }

        return realm;
    }

    /**
     * First decoding step: a one-character string has its character XORed
     * with 'G'; longer strings pass through unchanged.
     * 
     * @param x
     *            the encoded string
     * @return char[] the characters for the second step
     */
    private static char[] xorChars(String x)
    {
        char ac[] = x.toCharArray();
        if (ac.length == 1)
        {
            ac[0] ^= 'G';
        }
        return ac;
    }

    /**
     * Reverses the XOR encoding
     * 
     * @param ac
     *            XOR encoded string as a char array
     * @return String the decoded string
     */
    private static String decodeString(char[] ac)
    {
        // Each character is XORed in place with one of five key values chosen by its index modulo
        // 5. The result is interned, so equal strings share one instance.
        for (int k = 0; k < ac.length; k++)
        {
            ac[k] ^= ((k % 5) == 0) ? 'a' : ((k % 5) == 1) ? 'G' : ((k % 5) == 2) ? 'f'
                    : ((k % 5) == 3) ? 0x1c : 'G';
        }
        return new String(ac).intern();
    }
}
