/*
 * Holds a name together with an array of content strings.
 */
package com.mireria.utopicstandart.UserInterface.Control;

class InfoTranslation {
    String Name;
    String [] Content;


    public InfoTranslation(String name,String [] content)
    {
        Name = name;
        Content = new String[content.length];
        Content = content;

    }

}
