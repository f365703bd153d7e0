/*
 * Holds commuter, parent and student profiles, each a public field that Gson fills from its key
 * and leaves null when absent.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Persona implements Serializable {

    private static final long serialVersionUID = -771679767573251463L;
    @Expose
    @SerializedName(value = "commuter")
    public Commuter commuter;
    @Expose
    @SerializedName(value = "parent")
    public Parent parent;
    @Expose
    @SerializedName(value = "student")
    public Student student;

    @Override
    public String toString() {
        return "Persona{" +
                "commuter=" + commuter +
                ", parent=" + parent +
                ", student=" + student +
                '}';
    }
}
