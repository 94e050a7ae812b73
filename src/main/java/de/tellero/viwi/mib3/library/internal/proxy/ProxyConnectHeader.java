/*
 * Models the address-and-port header that starts a proxy connection: one type byte (4 or 6), then
 * the raw IPv4 or IPv6 address, then a two-byte big-endian port. The from method parses such bytes
 * and asByteArray writes them back in the same layout, so the two round-trip. The Type enum holds
 * each variant's identifier and total length. Both the parsing here and the incremental reader use
 * these lengths to tell when a header is complete.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ProxyConnectHeader {

    public static ProxyConnectHeader from(byte[] headerByteArray) throws IOException {

        // Every input is first checked against the shorter IPv4 length of 7, and IPv6 needs a
        // second check below; bytes past the header length are ignored.
        if (headerByteArray.length < ProxyConnectHeader.Type.IPv4.getHeaderLength()) {
            throw new IOException("No valid connect header. Length of byte array is less than IPv4 connect header length.");
        }

        int portIndex = 0;
        int portNo = 0;
        byte[] addressByteArray = null;
        if (headerByteArray[0] == ProxyConnectHeader.Type.IPv4.getIpAddressTypeIdentifier()) {
            addressByteArray = new byte[4];
            System.arraycopy(headerByteArray, 1, addressByteArray, 0, addressByteArray.length);
            portIndex = addressByteArray.length + 1;
            portNo = (headerByteArray[portIndex] & 0xFF) << 8
                     | (headerByteArray[portIndex + 1] & 0xFF);
        } else if (headerByteArray[0] == ProxyConnectHeader.Type.IPv6.getIpAddressTypeIdentifier()) {
            if (headerByteArray.length < ProxyConnectHeader.Type.IPv6.getHeaderLength()) {
                throw new IOException("No valid connect header. Length of byte array is less than IPv6 connect header length.");
            }
            addressByteArray = new byte[16];
            System.arraycopy(headerByteArray, 1, addressByteArray, 0, addressByteArray.length);
            portIndex = addressByteArray.length + 1;
            portNo = (headerByteArray[portIndex] & 0xFF) << 8
                     | (headerByteArray[portIndex + 1] & 0xFF);
        } else {
            throw new IOException("No valid connect header. Unknown address type identifier: " + headerByteArray[0]);
        }

        // getByAddress picks the subclass from the array contents, and a 16-byte IPv4-mapped
        // address comes back as an Inet4Address, so that header is then stored with type IPv4 and
        // a 4-byte address.
        InetAddress address = InetAddress.getByAddress(addressByteArray);

        ProxyConnectHeader proxyConnectHeader;
        if (address instanceof Inet4Address) {
            proxyConnectHeader = new ProxyConnectHeader((Inet4Address) address, portNo);
        } else if (address instanceof Inet6Address) {
            proxyConnectHeader = new ProxyConnectHeader((Inet6Address) address, portNo);
        } else {
            throw new IOException("Could not create proxy connect header for byte array: "
                                  + CommonUtils.bytesToHex(headerByteArray));
        }

        return proxyConnectHeader;
    }

    public enum Type {
        /**
         * Each header length is 1 type byte plus the address bytes plus 2 port bytes: 1+4+2 = 7
         * and 1+16+2 = 19.
         */
        IPv4((byte) 4, 7),
        IPv6((byte) 6, 19),
        ;

        private final byte ipAddressTypeIdentifier;
        private final int headerLength;

        Type(byte ipAddressTypeIdentifier, int headerLength) {
            this.ipAddressTypeIdentifier = ipAddressTypeIdentifier;
            this.headerLength = headerLength;
        }

        public byte getIpAddressTypeIdentifier() {
            return ipAddressTypeIdentifier;
        }

        public int getHeaderLength() {
            return headerLength;
        }
    }

    private final Type type;
    private final byte[] address;
    private final int port;

    public ProxyConnectHeader(Inet4Address address, int port) {
        this.type = Type.IPv4;
        this.port = port;
        this.address = address.getAddress();
    }

    public ProxyConnectHeader(Inet6Address address, int port) {
        this.type = Type.IPv6;
        this.port = port;
        this.address = address.getAddress();
    }

    public Type getType() {
        return type;
    }

    public byte[] getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * Rebuilds an InetAddress from the stored bytes, so it reports true for any 127.x.x.x address
     * and for ::1.
     */
    public boolean isLocalhostAddress() throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByAddress(address);
        return inetAddress.isLoopbackAddress();
    }

    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(type.getIpAddressTypeIdentifier());
        byteArrayOutputStream.write(address);
        // Only the low 16 bits of port are written, high byte first; 8080 gives 0x1F then 0x90.
        byteArrayOutputStream.write((byte) (port >> 8));
        byteArrayOutputStream.write((byte) (port));

        return byteArrayOutputStream.toByteArray();
    }

}
