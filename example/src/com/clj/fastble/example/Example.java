package com.clj.fastble.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs one input file through WeexHost and prints what the page would see:
 * mvn -q test -Dtest=Example -Dinput=example/ble-tools.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Paths.get throws a NullPointerException when the "input" property is not set, so the run
        // needs -Dinput.
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("input"))), StandardCharsets.UTF_8);
        JSONObject input = JSON.parseObject(text);
        WeexHost host = new WeexHost(input);
        try {
            host.run(input.getJSONArray("steps"));
            host.close();
        } finally {
            // Printed in finally, so replies gathered before a failing step still show. close is
            // skipped when a step throws.
            host.output.forEach(System.out::println);
        }
    }
}
