package com.beldevio.main;

import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeScratchTest extends AppTest {
    @Test
    public void loginReachesMain() {
        MainActivity main = login("alice", "alice123");
        assertNotNull(main);
    }
}
