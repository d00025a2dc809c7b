/*
 * RPC argument keys whose toString gives the wire name, e.g. "id".
 */
package fr.lorvazo.kalici.comm;

public enum RpcArguments {
    ID("id"),
    NAME("name");

    private final String argName;

    RpcArguments(String argName) {
        this.argName = argName;
    }

    public String toString() {
        return argName;
    }
}
