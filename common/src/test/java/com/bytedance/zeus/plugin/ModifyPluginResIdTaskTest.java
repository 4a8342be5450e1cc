package com.bytedance.zeus.plugin;

import static org.junit.Assert.assertArrayEquals;

import java.util.Map;

import org.junit.Test;

public class ModifyPluginResIdTaskTest {
    @Test
    public void onlyReferencesToConflictingIdsAreRewritten() {
        byte[] data = {
                8, 0, 0, 1, 0x01, 0x00, 0x02, 0x7f, // reference to 0x7f020001
                8, 0, 0, 0x10, 0x01, 0x00, 0x02, 0x7f, // an int with the same data
                8, 0, 0, 1, 0x00, 0x00, 0x03, 0x7f}; // reference to an id not in the map
        ModifyPluginResIdTask.replaceReferences(data, Map.of(0x7f020001, 0x7f010000));
        assertArrayEquals(new byte[]{
                8, 0, 0, 1, 0x00, 0x00, 0x01, 0x7f,
                8, 0, 0, 0x10, 0x01, 0x00, 0x02, 0x7f,
                8, 0, 0, 1, 0x00, 0x00, 0x03, 0x7f}, data);
    }
}
