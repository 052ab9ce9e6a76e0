package com.sonyericsson.ams;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** SKELETON stand-in */
public class Installer {
    public OutputStream addJad(String name) { return new ByteArrayOutputStream(); }
    public OutputStream addJar(String name) { return new ByteArrayOutputStream(); }
    public void start() throws InvalidDescriptorException, InvalidResourceException { }
    public void cancel() { }
}
