/*
 * Plain holder for a type, version, data string and list of InfoTranslation entries, each stored
 * as passed to the constructor.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import java.util.List;

class UtopicRaw {
    public String Type;
    public String Version;
    public String Data;
    public List<InfoTranslation> Infos;

    public UtopicRaw(String type, String version, String data, List<InfoTranslation> infos) {
        Type = type;
        Version = version;
        Data = data;
        Infos = infos;
    }
}
