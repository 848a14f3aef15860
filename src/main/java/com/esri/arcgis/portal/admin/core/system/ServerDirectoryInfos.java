/*
 * Wraps a list of directories as one JSON object whose single key is the given name.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of server directories, written under the given name.
 */
public class ServerDirectoryInfos implements JSONSerializable {

    private final List<ServerDirectory> directories;
    private final String name;

    public ServerDirectoryInfos(List<ServerDirectory> directories, String name) {
        this.directories = directories;
        this.name = name;
    }

    @Override
    public JSONObject toJSON() {
        // Entries keep the list's order; an empty list still writes the name, mapped to an empty
        // array.
        JSONArray array = new JSONArray();
        for (ServerDirectory directory : directories) {
            array.put(directory.toJSON());
        }
        return new JSONObject().put(name, array);
    }
}
