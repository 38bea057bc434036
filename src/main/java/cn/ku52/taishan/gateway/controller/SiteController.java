/*
 * Serves the home view and three POST actions: saving access credentials to a properties file,
 * restarting services, and running an upgrade through UpgradeService. Each action first passes the
 * remote address to checkLocal. Restart and upgrade work runs on a new thread, so the JSON reply
 * returns before that work finishes.
 */
package cn.ku52.taishan.gateway.controller;

import cn.ku52.taishan.gateway.upgrade.UpgradeService;
import cn.ku52.taishan.gateway.util.JsonResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 网站主要页面
 *
 */
@Controller
public class SiteController {

	@Autowired
	UpgradeService upgradeService;


	@GetMapping("/")
	public String home() {
		return "home"; // 返回 home 视图
	}

	/**
	 * Accepts only the literal IPv4 and IPv6 loopback strings or localhost. Any other address,
	 * including null, throws a RuntimeException that ends the request.
	 */
	private void checkLocal(String addr) {
		if ("127.0.0.1".equals(addr) || "localhost".equals(addr) || "0:0:0:0:0:0:0:1".equals(addr)) {
			// 允许
		} else {
			throw new RuntimeException("您无权操作");
		}
	}
	
	
	/**
	 * 保存 key 和 secret 到配置文件，替换原有的配置项。
	 */
	@PostMapping("/save")
	@ResponseBody
	public JsonResult save(String key, String secret, HttpServletRequest request) throws IOException {
		
	
		String addr = request.getRemoteAddr();
		checkLocal(addr);
		// The path is relative, so it resolves against the process working directory.
		String filename = "./config/application-tenant.properties";
		File file = new File(filename);
		String result = "";
		// When the file is missing, the result starts empty and the written file holds only the
		// two new entries.
		if (file.exists()) {
			FileReader fr = new FileReader(filename);
			BufferedReader bf = new BufferedReader(fr);
			String str;
			// 按行读取字符串
			while ((str = bf.readLine()) != null) {
				// Lines are trimmed before the prefix test, so indented old entries are dropped
				// too, and every kept line is rewritten without its surrounding whitespace.
				str = str.trim();
				
				if(str.startsWith("transfer.access_key=")) {
					// 跳过旧的 key，去重。
				}
				else if(str.startsWith("transfer.access_secret=")) {
					// 跳过旧的 secret，去重。
				}
				else {
					result += str + "\r\n";
				}
			}
			bf.close();
			fr.close();
		}
		// The new values always go at the end, so saving twice still leaves one pair of entries.
		result += "transfer.access_key=" + key + "\r\n";
		result += "transfer.access_secret=" + secret + "\r\n";
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		out.write(result);
		out.close();
		return new JsonResult<>();
	}
	
	
	/**
	 * 在后台线程中依次停止并启动各服务
	 */
	@PostMapping("restart")
	@ResponseBody
	public JsonResult restart(HttpServletRequest request) {
		
		String addr = request.getRemoteAddr();
		System.out.println(addr);
		checkLocal(addr);
		// The commands run in this order, all stops and then all starts. An exception from any
		// command is printed, and the remaining commands are skipped.
		new Thread(() -> {
			try {
				upgradeService.run("net stop KushuBasic");
				upgradeService.run("net stop KushuSchedule");
				upgradeService.run("net stop KushuTransfer");
				upgradeService.run("net stop KushuFinance");
				upgradeService.run("net start KushuBasic");
				upgradeService.run("net start KushuSchedule");
				upgradeService.run("net start KushuTransfer");
				upgradeService.run("net start KushuFinance");

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();
		return new JsonResult<>();
	}

	/**
	 * 在后台线程中执行升级
	 */
	@PostMapping("/upgrade")
	@ResponseBody
	public JsonResult upgrade(HttpServletRequest request) {
		String addr = request.getRemoteAddr();
		checkLocal(addr);
		new Thread(() -> {
			try {
				upgradeService.update();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();
		return new JsonResult<>();
	}

}
