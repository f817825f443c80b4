/*
 * Pairs an event name with its raw data string, both fixed at construction; the dispatch task
 * switches on the name and parses the data only where its case needs it.
 */
package com.dravavo.mraid;

public class MraidEvent {
    private final String name;
    private final String data;

    public MraidEvent(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
