/*
 * Offers a bank-transfer payment method that calls no external gateway: the checkout result is
 * just the receiving account details and instructions taken from the method's settings map. Admins
 * fill those settings through the form schema; validateSettings turns the same map into
 * ManualProperties and checks its @NotBlank fields with the injected Validator. initiatePayment
 * reads the same keys again and always returns a successful MANUAL response. Reconciling and
 * closing emit nothing and callbacks always fail, so confirming a manual payment is left to other
 * code.
 */
package run.halo.app.ecommerce.payment;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * 手动转账支付提供者
 * 
 * 提供线下转账或手动确认支付方式，适用于对公转账、银行汇款等场景。
 */
@Component
@RequiredArgsConstructor
class ManualPaymentProvider implements PaymentMethodProvider {

    private final Validator validator;

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.MANUAL;
    }

    @Override
    public String getDisplayName() {
        return "手动转账";
    }

    @Override
    public String getDescription() {
        return "线下转账或手动确认支付方式，适用于对公转账、银行汇款等场景";
    }

    @Override
    public String getIconUrl() {
        return "";
    }

    /**
     * MINI_PROGRAM, which PaymentSceneDetector can return, is not offered for this method.
     */
    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB, PaymentScene.MOBILE_WEB);
    }

    /**
     * Returns true whatever the request, so the method is available to every client.
     */
    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        return true;
    }

    /**
     * Field names here must match the keys read in ManualProperties.from and initiatePayment. Only
     * the four bank fields are marked required, matching the annotated record components;
     * instructions is optional. Map.of takes at most ten key-value pairs and rejects duplicate
     * keys, so adding more properties to one field needs Map.ofEntries.
     */
    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        return List.of(
            Map.of(
                "$formkit", "text",
                "name", "bankName",
                "label", "收款银行",
                "placeholder", "请输入收款银行名称",
                "help", "例如：中国工商银行",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "bankAddress",
                "label", "银行支行地址",
                "placeholder", "请输入银行支行地址",
                "help", "例如：北京市朝阳区建国路支行",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "accountName",
                "label", "收款账户名",
                "placeholder", "请输入收款账户名称",
                "help", "收款人姓名或公司名称",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "accountNumber",
                "label", "收款账号",
                "placeholder", "请输入收款账号",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "textarea",
                "name", "instructions",
                "label", "付款说明",
                "placeholder", "请输入付款说明，会展示给用户",
                "help", "向用户展示的付款指引说明"
            )
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        // A missing key becomes a null component, which @NotBlank reports as an error; a
        // non-String value fails in from() with ClassCastException before validation runs.
        ManualProperties properties = ManualProperties.from(config.getSettings());
        // The returned Errors has no errors when all four bank fields are non-blank.
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(
        PaymentInitiateContext context,
        ServerWebExchange exchange
    ) {
        // With no config every lookup below falls back to its default, giving empty bank fields
        // and the fixed prompt text.
        PaymentMethodConfig config = context.method().getConfig();
        Map<?, Object> settings = config != null ? config.getSettings() : Map.of();

        // Values are turned into text with toString rather than cast, so a non-String setting such
        // as a number is shown as its text here instead of failing. Only instructions has a
        // meaningful default; the bank fields default to empty text.
        PaymentInitiateManualPayload manualPayload = PaymentInitiateManualPayload.builder()
            .instructions(settings.getOrDefault("instructions", "请完成转账后联系客服确认").toString())
            .accountName(settings.getOrDefault("accountName", "").toString())
            .accountNumber(settings.getOrDefault("accountNumber", "").toString())
            .bankName(settings.getOrDefault("bankName", "").toString())
            .bankAddress(settings.getOrDefault("bankAddress", "").toString())
            .build();

        // success is always true and only the manual branch of the gateway payload is set;
        // wechatPay and alipay stay null.
        PaymentInitiatePayload payload = PaymentInitiatePayload.builder()
            .success(true)
            .payload(PaymentInitiateGatewayPayload.builder()
                .manual(manualPayload)
                .build())
            .responseType(PaymentResponseType.MANUAL)
            .build();

        // No I/O happens, so the ready payload is wrapped directly.
        return Mono.just(payload);
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        // 手动转账不需要主动查询外部服务
        return Mono.empty();
    }

    /**
     * Any caller that routes a callback to this provider gets an error signal, not a response.
     */
    @Override
    public Mono<ServerResponse> handleCallback(
        PaymentCallbackContext context,
        ServerWebExchange exchange
    ) {
        // 手动转账没有回调
        return Mono.error(new UnsupportedOperationException("Manual payment has no callback"));
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        // 手动转账无需主动关闭
        return Mono.empty();
    }

    /**
     * 手动转账配置
     */
    @Builder
    record ManualProperties(
        @NotBlank String bankName,
        @NotBlank String bankAddress,
        @NotBlank String accountName,
        @NotBlank String accountNumber,
        String instructions
    ) {
        /**
         * Each value is cast directly, so this method is where wrong value types surface.
         */
        static ManualProperties from(Map<String, Object> settings) {
            return ManualProperties.builder()
                .bankName((String) settings.get("bankName"))
                .bankAddress((String) settings.get("bankAddress"))
                .accountName((String) settings.get("accountName"))
                .accountNumber((String) settings.get("accountNumber"))
                .instructions((String) settings.get("instructions"))
                .build();
        }
    }
}
