/*
 * The fixed tables of the FT8 protocol that Ft8 and Ft4Family share: the Costas sync pattern, the
 * Gray map of data tones, and the LDPC(174,91) code as its generator (for encoding) and its
 * parity checks (for belief propagation). CHECKS is the code's published parity-check matrix;
 * GENERATOR was worked out from it once, so every codeword it makes meets every check.
 */
package com.dorsavo.app.dsp

/**
 * Holds constant tables for the FT8 and FT4 coders; none of them change after the object loads.
 * GENERATOR turns each hex row into 12 bytes: it pads the row with zeros to 24 digits and reads
 * two digits per byte, so a row starting "83" gives a first byte of 0x83. BIT_CHECKS is worked out
 * from CHECKS at load time: for each codeword bit it scans every check and keeps the index of each
 * check that lists that bit. For example, bit 0 gives [15, 44, 72]. This lets belief propagation
 * go from a bit to its checks without searching.
 */
object Ft8Tables {
    /** Tones of each 7-symbol Costas sync block. */
    val COSTAS = intArrayOf(3, 1, 4, 0, 6, 5, 2)

    /** Tone for each 3-bit data value. */
    val GRAY = intArrayOf(0, 1, 3, 2, 5, 6, 4, 7)

    /**
     * Row r gives parity bit 91 + r: its 91 columns packed eight to a byte, most significant bit
     * first (12 bytes, the last three bits unused).
     */
    val GENERATOR: Array<ByteArray> = arrayOf(
        "8329ce11bf31eaf509f27fc", "761c264e25c259335493132", "dc265902fb277c6410a1bdc",
        "1b3f417858cd2dd33ec7f62", "09fda4fee04195fd034783a", "077cccc11b8873ed5c3d48a",
        "29b62afe3ca036f4fe1a9da", "6054faf5f35d96d3b0c8c3e", "e20798e4310eed27884ae90",
        "775c9c08e80e26ddae56318", "b0b811028c2bf997213487c", "18a0c9231fc60adf5c5ea32",
        "76471e8302a0721e01b12b8", "ffbccb80ca8341fafb47b2e", "66a72a158f9325a2bf67170",
        "c4243689fe85b1c51363a18", "0dff739414d1a1b34b1c270", "15b48830636c8b99894972e",
        "29a89c0d3de81d665489b0e", "4f126f37fa51cbe61bd6b94", "99c47239d0d97d3c84e0940",
        "1919b75119765621bb4f1e8", "09db12d731faee0b86df6b8", "488fc33df43fbdeea4eafb4",
        "827423ee40b675f756eb5fe", "abe197c484cb74757144a9a", "2b500e4bc0ec5a6d2bdbdd0",
        "c474aa53d70218761669360", "8eba1a13db3390bd6718cec", "753844673a27782cc42012e",
        "06ff83a145c37035a5c1268", "3b37417858cc2dd33ec3f62", "9a4a5a28ee17ca9c324842c",
        "bc29f465309c977e89610a4", "2663ae6ddf8b5ce2bb29488", "46f231efe457034c1814418",
        "3fb2ce85abe9b0c72e06fbe", "de87481f282c153971a0a2e", "fcd7ccf23c69fa99bba1412",
        "f0261447e9490ca8e474cec", "4410115818196f95cdd7012", "088fc31df4bfbde2a4eafb4",
        "b8fef1b6307729fb0a078c0", "5afea7acccb77bbc9d99a90", "49a7016ac653f65ecdc9076",
        "1944d085be4e7da8d6cc7d0", "251f62adc4032f0ee714002", "56471f8702a0721e00b12b8",
        "2b8e4923f2dd51e2d537fa0", "6b550a40a66f4755de95c26", "a18ad28d4e27fe92a4f6c84",
        "10c2e586388cb82a3d80758", "ef34a41817ee02133db2eb0", "7e9c0c54325a9c15836e000",
        "3693e572d1fde4cdf079e86", "bfb2cec5abe1b0c72e07fbe", "7ee18230c583cccc57d4b08",
        "a066cb2fedafc9f52664126", "bb23725abc47cc5f4cc4cd2", "ded9dba3bee40c59b5609b4",
        "d9a7016ac653e6decdc9036", "9ad46aed5f707f280ab5fc4", "e5921c77822587316d7d3c2",
        "4f14da8242a8b86dca73352", "8b8b507ad467d4441df770e", "22831c9cf1169467ad04b68",
        "213b838fe2ae54c38ee7180", "5d926b6dd71f085181a4e12", "66ab79d4b29ee6e69509e56",
        "958148682d748a38dd68baa", "b8ce020cf069c32a723ab14", "f4331d6d461607e95752746",
        "6da23ba424b9596133cf9c8", "a636bcbc7b30c5fbeae67fe", "5cb0d86a07df654a9089a20",
        "f11f106848780fc9ecdd80a", "1fbb5364fb8d2c9d730d5ba", "fcb86bc70a50c9d02a5d034",
        "a534433029eac15f322e34c", "c989d9c7c3d3b8c55d75130", "7bb38b2f0186d46643ae962",
        "2644ebadeb44b9467d1f42c", "608cc857594bfbb55d69600"
    ).map { h -> ByteArray(12) { k -> (h.padEnd(24, '0').substring(2 * k, 2 * k + 2).toInt(16)).toByte() } }.toTypedArray()

    /** The 83 parity checks: 0-based codeword bits that XOR to zero, six or seven per check. */
    val CHECKS: Array<IntArray> = arrayOf(
        intArrayOf(3, 30, 58, 90, 91, 95, 152), intArrayOf(4, 31, 59, 92, 114, 145), intArrayOf(5, 23, 60, 93, 121, 150),
        intArrayOf(6, 32, 61, 94, 95, 142), intArrayOf(7, 24, 62, 82, 92, 95, 147), intArrayOf(5, 31, 63, 96, 125, 137),
        intArrayOf(4, 33, 64, 77, 97, 106, 153), intArrayOf(8, 34, 65, 98, 138, 145), intArrayOf(9, 35, 66, 99, 106, 125),
        intArrayOf(10, 36, 66, 86, 100, 138, 157), intArrayOf(11, 37, 67, 101, 104, 154), intArrayOf(12, 38, 68, 102, 148, 161),
        intArrayOf(7, 39, 69, 81, 103, 113, 144), intArrayOf(13, 40, 70, 87, 101, 122, 155), intArrayOf(14, 41, 58, 105, 122, 158),
        intArrayOf(0, 32, 71, 105, 106, 156), intArrayOf(15, 42, 72, 107, 140, 159), intArrayOf(16, 36, 73, 80, 108, 130, 153),
        intArrayOf(10, 43, 74, 109, 120, 165), intArrayOf(44, 54, 63, 110, 129, 160, 172), intArrayOf(7, 45, 70, 111, 118, 165),
        intArrayOf(17, 35, 75, 88, 112, 113, 142), intArrayOf(18, 37, 76, 103, 115, 162), intArrayOf(19, 46, 69, 91, 137, 164),
        intArrayOf(1, 47, 73, 112, 127, 159), intArrayOf(20, 44, 77, 82, 116, 120, 150), intArrayOf(21, 46, 57, 117, 126, 163),
        intArrayOf(15, 38, 61, 111, 133, 157), intArrayOf(22, 42, 78, 119, 130, 144), intArrayOf(18, 34, 58, 72, 109, 124, 160),
        intArrayOf(19, 35, 62, 93, 135, 160), intArrayOf(13, 30, 78, 97, 131, 163), intArrayOf(2, 43, 79, 123, 126, 168),
        intArrayOf(18, 45, 80, 116, 134, 166), intArrayOf(6, 48, 57, 89, 99, 104, 167), intArrayOf(11, 49, 60, 117, 118, 143),
        intArrayOf(12, 50, 63, 113, 117, 156), intArrayOf(23, 51, 75, 128, 147, 148), intArrayOf(24, 52, 68, 89, 100, 129, 155),
        intArrayOf(19, 45, 64, 79, 119, 139, 169), intArrayOf(20, 53, 76, 99, 139, 170), intArrayOf(34, 81, 132, 141, 170, 173),
        intArrayOf(13, 29, 82, 112, 124, 169), intArrayOf(3, 28, 67, 119, 133, 172), intArrayOf(0, 3, 51, 56, 85, 135, 151),
        intArrayOf(25, 50, 55, 90, 121, 136, 167), intArrayOf(51, 83, 109, 114, 144, 167), intArrayOf(6, 49, 80, 98, 131, 172),
        intArrayOf(22, 54, 66, 94, 171, 173), intArrayOf(25, 40, 76, 108, 140, 147), intArrayOf(1, 26, 40, 60, 61, 114, 132),
        intArrayOf(26, 39, 55, 123, 124, 125), intArrayOf(17, 48, 54, 123, 140, 166), intArrayOf(5, 32, 84, 107, 115, 155),
        intArrayOf(27, 47, 69, 84, 104, 128, 157), intArrayOf(8, 53, 62, 130, 146, 154), intArrayOf(21, 52, 67, 108, 120, 173),
        intArrayOf(2, 12, 47, 77, 94, 122), intArrayOf(30, 68, 132, 149, 154, 168), intArrayOf(11, 42, 65, 88, 96, 134, 158),
        intArrayOf(4, 38, 74, 101, 135, 166), intArrayOf(1, 53, 85, 100, 134, 163), intArrayOf(14, 55, 86, 107, 118, 170),
        intArrayOf(9, 43, 81, 90, 110, 143, 148), intArrayOf(22, 33, 70, 93, 126, 152), intArrayOf(10, 48, 87, 91, 141, 156),
        intArrayOf(28, 33, 86, 96, 146, 161), intArrayOf(29, 49, 59, 85, 136, 141, 161), intArrayOf(9, 52, 65, 83, 111, 127, 164),
        intArrayOf(21, 56, 84, 92, 139, 158), intArrayOf(27, 31, 71, 102, 131, 165), intArrayOf(27, 28, 83, 87, 116, 142, 149),
        intArrayOf(0, 25, 44, 79, 127, 146), intArrayOf(16, 26, 88, 102, 115, 152), intArrayOf(50, 56, 97, 162, 164, 171),
        intArrayOf(20, 36, 72, 137, 151, 168), intArrayOf(15, 46, 75, 129, 136, 153), intArrayOf(2, 23, 29, 71, 103, 138),
        intArrayOf(8, 39, 89, 105, 133, 150), intArrayOf(14, 57, 59, 73, 110, 149, 162), intArrayOf(17, 41, 78, 143, 145, 151),
        intArrayOf(24, 37, 64, 98, 121, 159), intArrayOf(16, 41, 74, 128, 169, 171)
    )

    /** The three checks each of the 174 bits belongs to, in check order. */
    val BIT_CHECKS: Array<IntArray> = Array(174) { n -> CHECKS.indices.filter { n in CHECKS[it] }.toIntArray() }
}
