/*
 * Holds one product as the server sends it. @JvmField exposes the properties as plain fields for
 * Java callers, which read and write them directly. The product and its nested welfare classes are
 * all Serializable, so the whole graph can go through Java serialization.
 */
package com.rensatro.tklive.model

import java.io.Serializable

/**
 * A product. product_type: 2 paid in cash (actual_amount), 3 paid with vouchers, 6/7 courses
 * (pay_type 0 free, 1 paid, 2 password), 8 self-run (self_type 0 free).
 */
class Commodity(
    @JvmField var id: String,
    @JvmField var name: String?,
    @JvmField var pic: String?,
    @JvmField var price: String?,
    @JvmField var actual_amount: String?,
    @JvmField var product_type: Int,
    @JvmField var pay_type: Int,
    @JvmField var self_type: Int,
    @JvmField var is_show: Boolean,
    @JvmField var is_drainage: Boolean,
    @JvmField var is_join_spell: Boolean,
    @JvmField var is_join_seckil: Boolean,
    @JvmField var order_num: Int,
    @JvmField val welfares: WelfareTypes?
) : Serializable {

    @Transient
    var isSelected = false

    /**
     * Any welfare kind may be null. For one that is present, its show flag and its info are
     * separate, and info may also be null.
     */
    class WelfareTypes(
        @JvmField val sale: Welfare?,
        @JvmField val lm_discount: Welfare?,
        @JvmField val collage: Welfare?,
        @JvmField val md: Welfare?,
        @JvmField val voucher: Welfare?,
        @JvmField val spell: Welfare?,
        @JvmField val seckill_group: Welfare?
    ) : Serializable

    class Welfare(@JvmField val show: Boolean, @JvmField val info: WelfareInfo?) : Serializable

    class WelfareInfo(
        @JvmField val name: String?,
        @JvmField val sub_name: String?,
        @JvmField val flash_sale_price: String?
    ) : Serializable
}
