/*
 * Holds the details of a server that is announced or discovered: host, port, names, pairing flags
 * and a string configuration map. Only the id takes part in equality and hashing, so identifiers
 * act as keys by id alone.
 */
package com.garletia.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Describes a server that is announced or discovered. Two identifiers are equal when their ids are.
 */
public class ServerIdentifier {

    /**
     * Equality and hashing use only this field, so changing it while the object sits in a hash set
     * or map makes it unreachable there.
     */
    private String id;

    private String name;

    private String type;

    private String agentVersion;

    private String host;

    private int port;

    /**
     * Starts as an empty map, so callers can put entries through the getter without calling the
     * setter; the setter can replace it with any map, null included.
     */
    private Map<String, String> configuration = new HashMap<String, String>();

    private boolean pairable;

    private boolean paired;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public boolean isPairable() {
        return pairable;
    }

    public void setPairable(boolean pairable) {
        this.pairable = pairable;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    @Override
    public boolean equals(Object other) {
        // Host, port and the other fields are ignored, so two identifiers with the same id and
        // different ports are equal, and two identifiers with null ids are equal too.
        return other instanceof ServerIdentifier && Objects.equals(id, ((ServerIdentifier) other).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Leaves out type, configuration and the pairing flags.
        return "ServerIdentifier[id=" + id + ", name=" + name + ", host=" + host + ":" + port + "]";
    }
}
