/*
 * Boots the whole gateway on a random port and drives real HTTP requests through it. It runs two
 * helper processes started from stubs/: a backend on ports 9001 and 9002 that echoes what it
 * receives, and a config server on 8848. Each test checks one of three things: the identity
 * headers the echo reports, the code and message of a JSON refusal, or the port that shows which
 * instance was chosen. The Spring context, TokenFilter bean, Sentinel rules and published gray
 * list are shared by all tests. Tests that change any of them restore it in finally.
 */
package cn.ku52.taishan.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.gateway.fillter.TokenFilter;

import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The gateway as GatewayApplication joins it, in front of the backend and Nacos stand-ins from stubs/
 * (surefire hands the JVM stubs/hosts and puts stubs/ on the PATH). User 1001 is a gray tenant.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayApplicationTests {
    /**
     * Parses echo and refusal bodies into plain Maps, so JSON numbers come back as Integer; that
     * is why ports are compared with the int 9002.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static Process backend;
    private static Process nacos;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    TokenFilter tokenFilter;

    @LocalServerPort
    int port;

    @BeforeAll
    static void startStubs() throws Exception {
        backend = start("stubs/BackendStub.java");
        nacos = start("stubs/NacosStub.java");
        // Only user 1001 starts out gray, so requests with tok-1001 are expected on port 9002 and
        // all others on 9001.
        publishGrayIds("1001");
    }

    @AfterAll
    static void stopStubs() {
        backend.destroy();
        nacos.destroy();
    }

    static Process start(String source) throws Exception {
        // Runs the single source file with the launcher of the JVM running the tests. stderr is
        // merged into stdout, so an early startup error is the first line read.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", source).redirectErrorStream(true).start();
        // readLine blocks until the child prints, which it does after its servers are bound, so
        // this waits for readiness. A child that dies silently gives null and fails the assertion.
        assertThat(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine()).contains("listening");
        return process;
    }

    /**
     * Posts a properties text with tenant-gray-ids to the config server's open API on the fixed
     * port 8848. The gateway is then expected to follow the new list, as
     * grayTenantReachesGrayInstancesAndFollowsNacos checks.
     */
    static void publishGrayIds(String ids) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("dataId", "gateway");
        form.add("group", "DEFAULT_GROUP");
        form.add("content", "tenant-gray-ids=" + ids);
        new RestTemplate().postForObject("http://localhost:8848/nacos/v1/cs/configs", form, String.class);
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 200 ms for at most 15 s and returns quietly on timeout, so callers must
        // assert the outcome afterwards.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    Map<?, ?> get(String path, String... header) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // Sends a header only when exactly one name/value pair is given: get(path) sends none,
        // get(path, "employee-token", "tok-1002") sends one.
        if (header.length == 2) headers.add(header[0], header[1]);
        // TestRestTemplate resolves the relative URI against the random port; a body that is not a
        // JSON object makes readValue throw.
        return JSON.readValue(rest.exchange(URI.create(path), HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody(), Map.class);
    }

    /** The backend's echo holds exactly these identity headers. */
    static void assertForwarded(Map<?, ?> res, String... headerPairs) {
        Map<String, String> expected = new HashMap<>();
        // Reads the varargs two at a time as name then value; with none, expected is empty and the
        // backend must have received no authz or current-* header at all.
        for (int i = 0; i < headerPairs.length; i += 2) expected.put(headerPairs[i], headerPairs[i + 1]);
        // Map equality, so a missing, extra or differing forwarded header all fail.
        assertThat(res.get("headers")).isEqualTo(expected);
    }

    /** The first line of the answer to a POST made from 127.0.0.2, not a local address. */
    String postFromOtherHost(String pathAndQuery) throws Exception {
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0)) {
            // Content-Length 0 lets the server answer without waiting for a body.
            socket.getOutputStream().write(("POST " + pathAndQuery + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: 0\r\n\r\n").getBytes());
            // Only the status line is read, so callers just look for "500" in it.
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    static void assertStopped(Map<?, ?> res, String code, String message) {
        assertThat(res.get("code")).isEqualTo(code);
        assertThat(res.get("message")).isEqualTo(message);
    }

    @Test
    void openPathsReachEachServiceWithoutIdentity() throws Exception {
        // Each /taishan/<service> prefix is expected to be stripped, so the backend sees /version,
        // and these open paths carry no identity headers.
        for (String service : Arrays.asList("basic", "finance", "schedule", "transfer")) {
            Map<?, ?> res = get("/taishan/" + service + "/version");
            assertForwarded(res);
            assertThat(res.get("path")).isEqualTo("/version");
        }
    }

    @Test
    void employeeToken() throws Exception {
        String[] forwarded = {"authz", "gateway", "current-user-id", "1002", "current-employee-id", "502"};
        assertForwarded(get("/taishan/finance/x", "employee-token", "tok-1002"), forwarded);
        // The token may come as a query parameter instead of a header and must give the same
        // identity.
        assertForwarded(get("/taishan/schedule/x?employee-token=tok-1002"), forwarded);
        assertStopped(get("/taishan/finance/x?employee-token=nobody"), "INVALID_TOKEN", "INVALID_TOKEN");
        // Points the TokenFilter's private whoami URL at localhost port 1, which the test expects
        // nothing to answer. The identity lookup then fails and the gateway replies with code
        // ERROR.
        Object whoami = ReflectionTestUtils.getField(tokenFilter, "whoami");
        ReflectionTestUtils.setField(tokenFilter, "whoami", "http://localhost:1/whoami?employee-token=");
        try {
            assertThat(get("/taishan/finance/x?employee-token=tok-1002").get("code")).isEqualTo("ERROR");
        } finally {
            // Restored because the same filter bean serves every later test.
            ReflectionTestUtils.setField(tokenFilter, "whoami", whoami);
        }
    }

    @Test
    void servicePadDevice() throws Exception {
        // Ends with an empty deviceTag value so each call appends its own tag.
        String path = "/taishan/basic/app.php/service-pad-api/order?employee-token=tok-1001&deviceTag=";
        String[] forwarded = {"authz", "gateway", "current-user-id", "1001", "current-employee-id", "501"};
        assertForwarded(get(path + "pad-1"), forwarded);
        // R%26D-1 is "R&D-1" encoded; this checks that a tag holding an encoded & still reaches
        // the device check as one value.
        assertForwarded(get(path + "R%26D-1"), forwarded);
        assertStopped(get(path + "pad-2"), "INVALID_TOKEN", "INVALID_TOKEN");
        // An empty tag gives the message quoted as 'INVALID_TOKEN', unlike the plain INVALID_TOKEN
        // for an unregistered tag, so the two refusals are told apart.
        assertStopped(get(path), "INVALID_TOKEN", "'INVALID_TOKEN'");
    }

    @Test
    void clockDevice() throws Exception {
        String path = "/taishan/finance/app.php/device-api/front/goods-for-home?deviceTag=";
        // A clock device alone identifies the tenant and room, with employee id 0.
        String[] forwarded = {"authz", "gateway", "current-user-id", "1001", "current-employee-id", "0", "current-room-id", "301"};
        assertForwarded(get(path + "clock-1"), forwarded);
        assertForwarded(get(path + "R%26D-1"), forwarded);
        assertStopped(get(path + "clock-2"), "ERROR", "INVALID_DEVICE");
        // A missing deviceTag is refused with code "no deviceTag" rather than ERROR.
        assertStopped(get(path), "no deviceTag", "INVALID_DEVICE");
    }

    @Test
    void clockDeviceWithEmployeeCard() throws Exception {
        String path = "/taishan/schedule/app.php/device-api/front/clock?deviceTag=";
        String[] forwarded = {"authz", "gateway", "current-user-id", "1001", "current-employee-id", "501", "current-room-id", "301"};
        // The employee card may arrive as handNumberCode or as code.
        assertForwarded(get(path + "clock-1&handNumberCode=card-501"), forwarded);
        assertForwarded(get(path + "R%26D-1&code=card-501"), forwarded);
        // Without a card the message asks the user to swipe the employee card.
        assertStopped(get(path + "clock-1"), "ERROR", "请刷员工卡");
        assertStopped(get(path + "clock-2&code=card-501"), "ERROR", "INVALID_DEVICE");
    }

    @Test
    void butteryDevice() throws Exception {
        String path = "/taishan/finance/app.php/device-api/buttery/room?deviceTag=";
        // Buttery devices forward current-buttery-id in place of a room id.
        String[] forwarded = {"authz", "gateway", "current-user-id", "1001", "current-employee-id", "0", "current-buttery-id", "401"};
        assertForwarded(get(path + "buttery-1"), forwarded);
        assertForwarded(get(path + "R%26D-1"), forwarded);
        assertStopped(get(path + "buttery-2"), "ERROR", "INVALID_DEVICE");
    }

    @Test
    void tvAndCustomDisplay() throws Exception {
        String[] forwarded = {"authz", "gateway", "current-user-id", "1001", "current-employee-id", "0"};
        assertForwarded(get("/taishan/basic/app.php/tv/screen?tv-code=tv-1"), forwarded);
        assertStopped(get("/taishan/basic/app.php/tv/screen?tv-code=tv-2"), "ERROR", "INVALID_NODE");
        // A missing tv-code is refused with code "no tv-code".
        assertStopped(get("/taishan/basic/app.php/tv/screen"), "no tv-code", "INVALID_NODE");
        assertForwarded(get("/taishan/basic/app.php/custom-display-api/screen?user-node=node-1"), forwarded);
        assertStopped(get("/taishan/basic/app.php/custom-display-api/screen?user-node=node-2"), "ERROR", "INVALID_NODE");
    }

    @Test
    void grayTenantReachesGrayInstancesAndFollowsNacos() throws Exception {
        // Gray tenant 1001 reaches 9002, non-gray 1002 reaches 9001, and a request with no
        // identity goes to 9001.
        assertThat(get("/taishan/finance/x?employee-token=tok-1001").get("port")).isEqualTo(9002);
        assertThat(get("/taishan/finance/x?employee-token=tok-1002").get("port")).isEqualTo(9001);
        assertThat(get("/taishan/finance/version").get("port")).isEqualTo(9001);
        publishGrayIds("1002");
        try {
            // The gateway learns of the new list asynchronously, so the test waits until 1002 is
            // routed gray before asserting.
            await(() -> get("/taishan/finance/x?employee-token=tok-1002").get("port").equals(9002));
            assertThat(get("/taishan/finance/x?employee-token=tok-1002").get("port")).isEqualTo(9002);
            assertThat(get("/taishan/finance/x?employee-token=tok-1001").get("port")).isEqualTo(9001);
        } finally {
            publishGrayIds("1001");
            // Waits for 1001 to be gray again so later tests see the starting routing.
            await(() -> get("/taishan/finance/x?employee-token=tok-1001").get("port").equals(9002));
        }
    }

    @Test
    void overAGatewayFlowRuleAnswers429() throws Exception {
        // A flow rule for resource transfer with count 0 lets no request through, so the very next
        // call to /taishan/transfer is expected to be blocked.
        GatewayRuleManager.loadRules(Collections.singleton(new GatewayFlowRule("transfer").setCount(0)));
        try {
            ResponseEntity<String> res = rest.getForEntity("/taishan/transfer/version", String.class);
            assertThat(res.getStatusCodeValue()).isEqualTo(429);
            // The blocked answer is a JSON envelope with code "429" and a message asking the user
            // to try again later.
            assertStopped(JSON.readValue(res.getBody(), Map.class), "429", "服务繁忙请稍后再试");
        } finally {
            // Clears every gateway rule so other tests are not throttled.
            GatewayRuleManager.loadRules(Collections.emptySet());
        }
    }

    @Test
    void homePageHoldsTheForms() {
        assertThat(rest.getForObject("/", String.class)).contains("action=\"/save\"", "name=\"key\"", "name=\"secret\"",
                "action=\"/restart\"", "action=\"/upgrade\"");
    }

    @Test
    void saveKeepsOnePairAndRefusesOtherHosts() throws Exception {
        // Relative to the working directory of the test JVM; the shipped content is kept so
        // finally can put it back.
        Path file = Paths.get("config/application-tenant.properties");
        byte[] shipped = Files.readAllBytes(file);
        try {
            // Seeds an unrelated setting plus an old key pair, so two saves must keep
            // other.setting and leave only the last pair.
            Files.write(file, "other.setting=1\ntransfer.access_key=old\ntransfer.access_secret=old\n".getBytes());
            for (String value : Arrays.asList("k1", "k2")) {
                MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
                form.add("key", value);
                form.add("secret", value + "-secret");
                assertThat(rest.postForObject("/save", form, String.class)).contains("SUCCESS");
            }
            List<String> expected = Arrays.asList("other.setting=1", "transfer.access_key=k2", "transfer.access_secret=k2-secret");
            assertThat(Files.readAllLines(file)).isEqualTo(expected);

            assertThat(postFromOtherHost("/save?key=x&secret=y")).contains("500");
            assertThat(Files.readAllLines(file)).isEqualTo(expected);
        } finally {
            Files.write(file, shipped);
        }
    }

    @Test
    void restartStopsThenStartsTheServices() throws Exception {
        Path log = Paths.get("net.log");
        // Deleting first makes the line count start at zero.
        Files.deleteIfExists(log);
        rest.postForObject("/restart", null, String.class);
        // The restart finishes after the response, so the test waits for all eight lines: four
        // stops followed by four starts in the same service order.
        await(() -> Files.exists(log) && Files.readAllLines(log).size() == 8);
        assertThat(Files.readAllLines(log)).containsExactly(
                "stop KushuBasic", "stop KushuSchedule", "stop KushuTransfer", "stop KushuFinance",
                "start KushuBasic", "start KushuSchedule", "start KushuTransfer", "start KushuFinance");
        Files.delete(log);
    }

    @Test
    void upgradeRunsUpgradeBat() throws Exception {
        File log = new File("download/upgrade.log");
        log.delete();
        assertThat(postFromOtherHost("/upgrade")).contains("500");
        rest.postForObject("/upgrade", null, String.class);
        // length() is 0 for a missing file, so this waits until the upgrade run has written
        // output.
        await(() -> log.length() > 0);
        assertThat(new String(Files.readAllBytes(log.toPath()))).contains("upgrade ran");
        log.delete();
    }
}
