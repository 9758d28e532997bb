-- Tables of the shop plug-in. Nested objects and lists are JSON text.

CREATE TABLE product_categories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    parent_id BIGINT,
    sort_order INT
);

CREATE TABLE products (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    description VARCHAR(1000),
    cover_image_url VARCHAR(1000),
    product_type VARCHAR(20) NOT NULL,
    spec_definition VARCHAR,
    category_id BIGINT,
    status VARCHAR(20) NOT NULL,
    external_link_url VARCHAR(1000),
    min_price DECIMAL(19, 2),
    max_price DECIMAL(19, 2),
    min_original_price DECIMAL(19, 2),
    max_original_price DECIMAL(19, 2),
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE product_variants (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL,
    spec_values VARCHAR,
    price DECIMAL(19, 2) NOT NULL,
    original_price DECIMAL(19, 2),
    track_inventory BOOLEAN NOT NULL,
    stock INT NOT NULL,
    sku_code VARCHAR(100),
    barcode VARCHAR(100),
    is_shipping_required BOOLEAN,
    weight_g INT,
    length_mm INT,
    width_mm INT,
    height_mm INT,
    image_url VARCHAR(1000),
    status VARCHAR(20) NOT NULL
);

CREATE TABLE product_descriptions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL UNIQUE,
    content VARCHAR
);

CREATE TABLE product_images (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL,
    image_url VARCHAR(1000) NOT NULL,
    sort_order INT NOT NULL
);

CREATE TABLE customers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(255) NOT NULL UNIQUE,
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE user_addresses (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id BIGINT NOT NULL,
    first_name VARCHAR(100),
    last_name VARCHAR(50),
    contact_phone VARCHAR(50) NOT NULL,
    province VARCHAR(50) NOT NULL,
    province_code VARCHAR(12),
    city VARCHAR(50) NOT NULL,
    city_code VARCHAR(12),
    district VARCHAR(50),
    district_code VARCHAR(12),
    street_address VARCHAR(255) NOT NULL,
    postal_code VARCHAR(20),
    is_default BOOLEAN NOT NULL DEFAULT FALSE,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE sales_channels (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    is_default BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_code VARCHAR(64) NOT NULL UNIQUE,
    customer_id BIGINT NOT NULL,
    sales_channel_id BIGINT,
    total_amount DECIMAL(19, 2) NOT NULL,
    shipping_address VARCHAR,
    status VARCHAR(20) NOT NULL DEFAULT 'OPEN',
    payment_status VARCHAR(20) NOT NULL,
    fulfillment_status VARCHAR(20) NOT NULL,
    refund_status VARCHAR(20) NOT NULL,
    customer_notes VARCHAR(500),
    paid_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE order_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    product_variant_id BIGINT NOT NULL,
    product_id BIGINT NOT NULL,
    unit_price DECIMAL(19, 2) NOT NULL,
    quantity INT NOT NULL,
    item_title VARCHAR(255),
    item_image_url VARCHAR(1000),
    product_variant_snapshot VARCHAR
);

CREATE TABLE fulfillments (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    carrier VARCHAR(100),
    tracking_number VARCHAR(100),
    shipped_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE payment_methods (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sales_channel_id BIGINT NOT NULL,
    provider VARCHAR(20) NOT NULL,
    scene VARCHAR(20) NOT NULL,
    name VARCHAR(100) NOT NULL,
    is_enabled BOOLEAN NOT NULL,
    config VARCHAR
);

CREATE TABLE payment_sessions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    session_code VARCHAR(64) NOT NULL UNIQUE,
    gateway_trade_no VARCHAR(128),
    order_id BIGINT NOT NULL,
    payment_method_id BIGINT NOT NULL,
    status VARCHAR(20) NOT NULL,
    expire_at TIMESTAMP WITH TIME ZONE NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE
);

-- The default sales channel and its manual-transfer payment method, for PC and mobile web.
INSERT INTO sales_channels (name, is_default) VALUES ('默认渠道', TRUE);
INSERT INTO payment_methods (sales_channel_id, provider, scene, name, is_enabled, config)
SELECT id, 'MANUAL', 'PC_WEB', '银行转账', TRUE,
       '{"settings":{"bankName":"收款银行","bankAddress":"收款银行支行","accountName":"收款账户名","accountNumber":"0000000000000000"}}'
FROM sales_channels WHERE is_default;
INSERT INTO payment_methods (sales_channel_id, provider, scene, name, is_enabled, config)
SELECT sales_channel_id, provider, 'MOBILE_WEB', name, is_enabled, config FROM payment_methods;
