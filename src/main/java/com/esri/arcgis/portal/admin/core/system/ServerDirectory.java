/*
 * Holds one registered directory and converts it to and from the JSON the config store keeps,
 * where the path travels under the key physicalPath; SystemManager checks or creates the path
 * before storing it.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONSerializable;

import org.json.JSONObject;

/**
 * A directory of the portal on disk, registered under a name.
 */
public class ServerDirectory implements JSONSerializable {

    private final String name;
    private String directoryPath;
    private final ServerDirectoryType directoryType;
    private String description;

    public ServerDirectory(String name, String physicalPath, ServerDirectoryType directoryType) {
        this.name = name;
        this.directoryPath = physicalPath;
        this.directoryType = directoryType;
    }

    /**
     * The name, physicalPath and directoryType keys are required, and getString throws when one is
     * absent; valueOf matches the type name exactly, so "content" fails where "CONTENT" passes.
     */
    public static ServerDirectory fromJSONString(String json) {
        JSONObject o = new JSONObject(json);
        ServerDirectory directory = new ServerDirectory(o.getString("name"), o.getString("physicalPath"),
                ServerDirectoryType.valueOf(o.getString("directoryType")));
        directory.setDescription(o.optString("description", null));
        return directory;
    }

    public String getName() {
        return name;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public ServerDirectoryType getDirectoryType() {
        return directoryType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public JSONObject toJSON() {
        // putOpt drops a null description, so a directory read without one is written back without
        // one.
        return new JSONObject().put("name", name).put("physicalPath", directoryPath)
                .put("directoryType", directoryType.name()).putOpt("description", description);
    }
}
