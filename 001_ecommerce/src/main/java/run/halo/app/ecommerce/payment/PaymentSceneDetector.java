/*
 * Sorts a request into PC_WEB, MOBILE_WEB or MINI_PROGRAM from its User-Agent header, using a
 * ua-parser Parser built once from a classpath regex file. detect checks in a fixed order: an
 * unparsed OS or device means PC_WEB, then a non-mobile OS with device family "Other" means
 * PC_WEB, then a "miniprogram" substring means MINI_PROGRAM, and anything left is MOBILE_WEB.
 */
package run.halo.app.ecommerce.payment;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.ecommerce.entity.PaymentScene;

import ua_parser.Parser;

/**
 * 支付场景检测工具类
 * 
 * 通过解析 User-Agent 请求头判断当前支付发起的场景，包括：
 * <ul>
 *   <li>小程序 (MINI_PROGRAM)</li>
 *   <li>移动端网页 (MOBILE_WEB)</li>
 *   <li>PC 端网页 (PC_WEB)</li>
 * </ul>
 * 
 */
public enum PaymentSceneDetector {
    /**
     * An enum with no constants cannot be instantiated, so the type only holds static members.
     */
    ;

    private static final Parser PARSER;

    static {
        var regexesResource = new ClassPathResource(
            "config/uap/regexes.yaml",
            PaymentSceneDetector.class.getClassLoader());
        try {
            // Runs once during class initialization; if the file cannot be read the
            // RuntimeException makes initialization fail, and every later use of the class fails
            // with it.
            PARSER = new Parser(regexesResource.getInputStream());
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialize UserAgent Parser", e);
        }
    }

    /**
     * 检测当前请求的支付场景
     * 
     * @param exchange ServerWebExchange
     * @return PaymentScene 支付场景
     */
    static PaymentScene detect(ServerWebExchange exchange) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        var userAgentHeader = headers.getFirst(HttpHeaders.USER_AGENT);
        var client = PARSER.parse(userAgentHeader);
        if (client.os == null || client.device == null) {
            return PaymentScene.PC_WEB;
        }
        var osFamily = client.os.family;
        var deviceFamily = client.device.family;

        // A Windows desktop browser parses as OS "Windows" with device "Other" and stops here as
        // PC_WEB. Because this check comes first, a UA that contains "miniprogram" but parses this
        // way is still PC_WEB.
        if (!"iOS".equalsIgnoreCase(osFamily) && !"Android".equalsIgnoreCase(osFamily)
            && "Other".equalsIgnoreCase(deviceFamily)) {
            return PaymentScene.PC_WEB;
        }

        // A case-insensitive substring match on the raw header, not on a parsed field.
        if (StringUtils.containsIgnoreCase(userAgentHeader, "miniprogram")) {
            return PaymentScene.MINI_PROGRAM;
        }
        return PaymentScene.MOBILE_WEB;
    }
}
