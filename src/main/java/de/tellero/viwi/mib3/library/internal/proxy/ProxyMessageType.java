/*
 * Lists the proxy message types with the type byte each carries and the largest size each may
 * take, and maps a received byte back to its type.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

public enum ProxyMessageType {

    DATA((byte) 0x00),
    CONNECT((byte) 0x01),
    CLOSE((byte) 0x02),
    HEARTBEAT((byte) 0x03),
    IPV4_CONNECT((byte) 0x04),
    IPV6_CONNECT((byte) 0x06),
    ;

    /**
     * Equal to the largest unsigned 16-bit value.
     */
    public static final int MAX_DATA_CHUNK_SIZE = 65535;

    private final byte typeValue;

    ProxyMessageType(byte typeValue) {
        this.typeValue = typeValue;
    }

    public byte getTypeValue() {
        return typeValue;
    }

    public int getMaxMessageSize() {
        int headerSize;

        switch (this) {
            case CLOSE:
            case HEARTBEAT:
                headerSize = 3;
                break;

            case DATA:
                // A DATA message can reach 65535 + 5 = 65540 bytes.
                headerSize = MAX_DATA_CHUNK_SIZE + 5;
                break;

            case CONNECT:
                headerSize = 5;
                break;

            // These sizes equal the IPv4 and IPv6 connect header lengths in
            // ProxyConnectHeader.Type, whose identifiers 4 and 6 also match these type values.
            case IPV4_CONNECT:
                headerSize = 7;
                break;

            case IPV6_CONNECT:
                headerSize = 19;
                break;

            default:
                // Reached only if a constant is added without a case here.
                throw new IllegalStateException("Could not compute header size for message type '" + this + "'");
        }

        return headerSize;
    }

    public static ProxyMessageType forTypeValue(byte typeValue) {
        for (ProxyMessageType proxyMessageType : ProxyMessageType.values()) {
            if (proxyMessageType.typeValue == typeValue) {
                return proxyMessageType;
            }
        }

        // An unknown type byte gives null, so callers must check the result before use.
        return null;
    }

}
