/*
 * Runs an external upgrade script once, five minutes after startup, on the scheduler thread. The
 * scheduled method does not return until that process exits.
 */
package cn.ku52.taishan.gateway.upgrade;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class UpgradeService {

    private static final Logger log = LoggerFactory.getLogger(UpgradeService.class);

    @Value("${update.url}")
    String updateHttpUrl;

    @Value("${transfer.access_key}")
    String accessKey;

    @Autowired
    RestTemplate restTemplate;

    /**
     * Returns the process exit code. waitFor blocks the calling thread until the command finishes,
     * so a long upgrade holds the scheduler thread.
     */
    public int run(String cmd) throws IOException, InterruptedException {
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(cmd);
        return p.waitFor();
    }

    /**
     * Using Long.MAX_VALUE as the rate means a second run never comes within any real uptime.
     */
    @Scheduled(initialDelay = 5 * 60 * 1000, fixedRate = Long.MAX_VALUE) //五分钟后执行且执行一次
    public void update() throws IOException, InterruptedException {
        run("upgrade.bat > download/upgrade.log");
    }
}
