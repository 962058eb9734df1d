/*
 * Holds fixed tables of integer attribute ids and named positions into them, so other code can ask
 * for a set of attributes in one call and then read each value by a named position instead of a
 * bare number. Each *_INDEX_n constant equals n and is valid only for the array whose name it
 * starts with; the same id often sits at different positions in different arrays. Because the
 * index constants are compile-time constants, the Java compiler copies their values into the code
 * that uses them, so changing one here takes effect in that code only after it is recompiled.
 * Reordering, inserting or removing ids in an array silently shifts what every matching index
 * refers to.
 */
package app.attrs;

/**
 * Styleable attribute id arrays, each named after its first attribute id (with its length where
 * two arrays share that id), and the indices of single attributes within those arrays.
 */
public final class AttrIds {
    /**
     * Position 2 of the six-element ATTRS_7F04004E_OF_6, where the id is 2130968879. That id is
     * not in ATTRS_7F04004E_OF_29, which starts with the same id, so using this constant against
     * the 29-element array would read 2130968662 instead without any error.
     */
    public static final int ATTRS_7F04004E_OF_6_INDEX_2 = 2;
    /**
     * The array is named by writing its first element in hex: 16842839 is 0x01010057. It holds 127
     * ids, so valid positions run from 0 to 126, and ATTRS_01010057_INDEX_126 is the last one.
     * Only positions 0, 1, 86 and 116 through 126 have named constants here.
     */
    public static final int[] ATTRS_01010057 = {16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
            2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
            2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
            2130968610, 2130968611, 2130968616, 2130968619, 2130968620, 2130968621, 2130968622, 2130968644,
            2130968706, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968740, 2130968741,
            2130968815, 2130968828, 2130968898, 2130968899, 2130968900, 2130968904, 2130968905, 2130968906,
            2130968907, 2130968933, 2130968935, 2130968957, 2130969005, 2130969105, 2130969106, 2130969107,
            2130969112, 2130969118, 2130969139, 2130969140, 2130969143, 2130969144, 2130969145, 2130969316,
            2130969341, 2130969496, 2130969497, 2130969498, 2130969499, 2130969502, 2130969503, 2130969504,
            2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969739, 2130969740,
            2130969741, 2130969769, 2130969771, 2130969787, 2130969790, 2130969791, 2130969792, 2130969821,
            2130969822, 2130969827, 2130969828, 2130969893, 2130969894, 2130969957, 2130970032, 2130970034,
            2130970035, 2130970036, 2130970038, 2130970039, 2130970040, 2130970041, 2130970056, 2130970057,
            2130970128, 2130970129, 2130970131, 2130970132, 2130970186, 2130970206, 2130970207, 2130970208,
            2130970209, 2130970210, 2130970211, 2130970212, 2130970213, 2130970214, 2130970215};
    /**
     * Index constants are declared in an interleaved order rather than next to their array. The
     * prefix of the name, not where the constant sits in the file, says which array it belongs to.
     */
    public static final int ATTRS_01010002_INDEX_2 = 2;
    public static final int ATTRS_010100B2_INDEX_0 = 0;
    public static final int ATTRS_010100AF_OF_30_INDEX_29 = 29;
    public static final int ATTRS_7F04004E_OF_6_INDEX_3 = 3;
    public static final int ATTRS_01010057_INDEX_0 = 0;
    public static final int ATTRS_01010002_INDEX_3 = 3;
    public static final int ATTRS_010100B2_INDEX_1 = 1;
    /**
     * Five ids whose first element, 16842752, is 0x01010000. Only positions 0 and 4 are named.
     */
    public static final int[] ATTRS_01010000 = {16842752, 16842970, 2130969732, 2130969735, 2130970080};
    public static final int ATTRS_7F04004E_OF_6_INDEX_4 = 4;
    public static final int ATTRS_01010057_INDEX_1 = 1;
    public static final int ATTRS_01010002_INDEX_4 = 4;
    public static final int ATTRS_010100B2_INDEX_2 = 2;
    public static final int ATTRS_01010000_INDEX_0 = 0;
    public static final int ATTRS_7F04004E_OF_6_INDEX_5 = 5;
    public static final int ATTRS_01010057_INDEX_86 = 86;
    public static final int ATTRS_01010002_INDEX_5 = 5;
    public static final int ATTRS_010100B2_INDEX_3 = 3;
    public static final int ATTRS_01010000_INDEX_4 = 4;
    /**
     * A two-element array. Both positions are named, so INDEX_1 is the last valid position.
     */
    public static final int[] ATTRS_7F04025B = {2130969179, 2130969357};
    public static final int ATTRS_01010057_INDEX_116 = 116;
    public static final int ATTRS_01010002_INDEX_6 = 6;
    public static final int ATTRS_010100B2_INDEX_4 = 4;
    /**
     * Three ids. Each position, 0 through 2, has a named constant.
     */
    public static final int[] ATTRS_010100D4 = {16842964, 2130968663, 2130968664};
    public static final int ATTRS_7F04025B_INDEX_0 = 0;
    public static final int ATTRS_01010057_INDEX_117 = 117;
    public static final int ATTRS_01010002_INDEX_7 = 7;
    /**
     * The third id, 16843074, is also the first id of ATTRS_01010142. So the same attribute is at
     * position 2 here and at position 0 there.
     */
    public static final int[] ATTRS_01010124 = {16843044, 16843045, 16843074, 2130969870, 2130969895, 2130969955, 2130969956, 2130969958,
            2130970092, 2130970093, 2130970094, 2130970139, 2130970161, 2130970162};
    public static final int ATTRS_010100D4_INDEX_0 = 0;
    public static final int ATTRS_7F04025B_INDEX_1 = 1;
    public static final int ATTRS_01010057_INDEX_118 = 118;
    public static final int ATTRS_01010002_INDEX_8 = 8;
    /**
     * Sixteen ids, and every position from 0 to 15 is named. The ids at positions 12 and 13
     * (2130969274 and 2130969284) also appear in ATTRS_01010034_OF_22 at positions 16 and 17,
     * which shows that positions cannot be carried between arrays.
     */
    public static final int[] ATTRS_01010095 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969274, 2130969284, 2130969995, 2130970068};
    public static final int ATTRS_010100D4_INDEX_1 = 1;
    /**
     * Eight ids, with positions 0 through 7 named. Its first id, 16842994, is also at position 1
     * of ATTRS_010100D0.
     */
    public static final int[] ATTRS_010100F2 = {16842994, 2130968734, 2130968737, 2130969500, 2130969501, 2130969704, 2130969871, 2130969880};
    public static final int ATTRS_01010057_INDEX_119 = 119;
    public static final int ATTRS_01010002_INDEX_9 = 9;
    public static final int ATTRS_01010095_INDEX_0 = 0;
    public static final int ATTRS_010100D4_INDEX_2 = 2;
    public static final int ATTRS_010100F2_INDEX_0 = 0;
    public static final int ATTRS_01010057_INDEX_120 = 120;
    public static final int ATTRS_01010002_INDEX_10 = 10;
    public static final int ATTRS_01010095_INDEX_1 = 1;
    /**
     * Three ids. Position 1 holds 16842994, the same id that ATTRS_010100F2 keeps at position 0.
     */
    public static final int[] ATTRS_010100D0 = {16842960, 16842994, 16842995};
    public static final int ATTRS_010100F2_INDEX_1 = 1;
    public static final int ATTRS_01010057_INDEX_121 = 121;
    public static final int ATTRS_01010002_INDEX_11 = 11;
    public static final int ATTRS_01010095_INDEX_2 = 2;
    public static final int ATTRS_010100D0_INDEX_0 = 0;
    public static final int ATTRS_010100F2_INDEX_2 = 2;
    public static final int ATTRS_01010057_INDEX_122 = 122;
    public static final int ATTRS_01010002_INDEX_12 = 12;
    public static final int ATTRS_01010095_INDEX_3 = 3;
    public static final int ATTRS_010100D0_INDEX_1 = 1;
    public static final int ATTRS_010100F2_INDEX_3 = 3;
    public static final int ATTRS_01010057_INDEX_123 = 123;
    public static final int ATTRS_01010002_INDEX_13 = 13;
    public static final int ATTRS_01010095_INDEX_4 = 4;
    public static final int ATTRS_010100D0_INDEX_2 = 2;
    public static final int ATTRS_010100F2_INDEX_4 = 4;
    public static final int ATTRS_01010057_INDEX_124 = 124;
    public static final int ATTRS_01010002_INDEX_14 = 14;
    public static final int ATTRS_01010095_INDEX_5 = 5;
    public static final int ATTRS_010100F2_INDEX_5 = 5;
    public static final int ATTRS_01010057_INDEX_125 = 125;
    public static final int ATTRS_01010002_INDEX_15 = 15;
    public static final int ATTRS_01010095_INDEX_6 = 6;
    public static final int ATTRS_010100F2_INDEX_6 = 6;
    public static final int ATTRS_01010057_INDEX_126 = 126;
    public static final int ATTRS_01010002_INDEX_16 = 16;
    public static final int ATTRS_01010095_INDEX_7 = 7;
    public static final int ATTRS_010100F2_INDEX_7 = 7;
    /**
     * A one-element array, so INDEX_0 is its only valid position.
     */
    public static final int[] ATTRS_7F04002F = {2130968623};
    public static final int ATTRS_01010002_INDEX_17 = 17;
    public static final int ATTRS_01010095_INDEX_8 = 8;
    /**
     * A zero-length array. No index constant refers to it, and reading any position throws
     * ArrayIndexOutOfBoundsException. It is a separate object from EMPTY_ATTRS, so comparing the
     * two with == gives false even though both are empty.
     */
    public static final int[] OTHER_EMPTY_ATTRS = new int[0];
    public static final int ATTRS_7F04002F_INDEX_0 = 0;
    public static final int ATTRS_01010002_INDEX_18 = 18;
    public static final int ATTRS_01010095_INDEX_9 = 9;
    /**
     * Four ids. Positions 1 to 3 are named, but position 0 is not.
     */
    public static final int[] ATTRS_01010119 = {16843033, 2130969901, 2130970107, 2130970108};
    /**
     * Four ids, with positions 0 through 3 named.
     */
    public static final int[] ATTRS_01010108 = {16843016, 2130968812, 2130968813, 2130968814};
    public static final int ATTRS_01010002_INDEX_19 = 19;
    public static final int ATTRS_01010095_INDEX_10 = 10;
    public static final int ATTRS_01010119_INDEX_1 = 1;
    public static final int ATTRS_01010108_INDEX_0 = 0;
    public static final int ATTRS_01010002_INDEX_20 = 20;
    public static final int ATTRS_01010095_INDEX_11 = 11;
    public static final int ATTRS_01010119_INDEX_2 = 2;
    public static final int ATTRS_01010108_INDEX_1 = 1;
    public static final int ATTRS_01010002_INDEX_21 = 21;
    public static final int ATTRS_01010095_INDEX_12 = 12;
    public static final int ATTRS_01010119_INDEX_3 = 3;
    public static final int ATTRS_01010108_INDEX_2 = 2;
    public static final int ATTRS_01010002_INDEX_22 = 22;
    public static final int ATTRS_01010095_INDEX_13 = 13;
    /**
     * Four ids, with positions 0 to 3 named. It starts with 16843074, which ATTRS_01010124 holds
     * at position 2.
     */
    public static final int[] ATTRS_01010142 = {16843074, 2130970100, 2130970101, 2130970102};
    public static final int ATTRS_01010108_INDEX_3 = 3;
    /**
     * Nine ids. Only positions 1, 5, 7 and 8 are named, and 8 is the last valid position.
     */
    public static final int[] ATTRS_010100AE = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969775, 2130969937};
    public static final int ATTRS_01010095_INDEX_14 = 14;
    public static final int ATTRS_01010142_INDEX_0 = 0;
    /**
     * Four ids, with each position, 0 through 3, named.
     */
    public static final int[] ATTRS_01010107 = {16843015, 2130968731, 2130968742, 2130968743};
    public static final int ATTRS_010100AE_INDEX_1 = 1;
    public static final int ATTRS_01010095_INDEX_15 = 15;
    public static final int ATTRS_01010142_INDEX_1 = 1;
    public static final int ATTRS_01010107_INDEX_0 = 0;
    public static final int ATTRS_010100AE_INDEX_5 = 5;
    /**
     * Thirty ids, sharing its first id 16842927 with the nine-element ATTRS_010100AF_OF_9, hence
     * the length suffix. Positions 0 and 2 through 29 are named; position 1 has no constant. The
     * id 2130968989 sits at position 5 here but at position 3 in ATTRS_7F04004E_OF_29.
     */
    public static final int[] ATTRS_010100AF_OF_30 = {16842927, 16843072, 2130968732, 2130968881, 2130968882, 2130968989, 2130968990, 2130968991,
            2130968992, 2130968993, 2130968994, 2130969512, 2130969514, 2130969603, 2130969630, 2130969705,
            2130969706, 2130969770, 2130969944, 2130969947, 2130969948, 2130970110, 2130970114, 2130970115,
            2130970116, 2130970117, 2130970118, 2130970119, 2130970122, 2130970123};
    public static final int ATTRS_01010142_INDEX_2 = 2;
    public static final int ATTRS_01010107_INDEX_1 = 1;
    public static final int ATTRS_010100AE_INDEX_7 = 7;
    public static final int ATTRS_010100AF_OF_30_INDEX_0 = 0;
    public static final int ATTRS_01010142_INDEX_3 = 3;
    public static final int ATTRS_01010107_INDEX_2 = 2;
    public static final int ATTRS_010100AE_INDEX_8 = 8;
    public static final int ATTRS_010100AF_OF_30_INDEX_2 = 2;
    public static final int ATTRS_01010107_INDEX_3 = 3;
    /**
     * Twenty-nine ids, starting with 2130968654 (0x7F04004E), the same first id as
     * ATTRS_7F04004E_OF_6. Only the positions listed below are named, ending with 28, the last
     * element.
     */
    public static final int[] ATTRS_7F04004E_OF_29 = {2130968654, 2130968661, 2130968662, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993,
            2130968994, 2130969082, 2130969109, 2130969110, 2130969147, 2130969301, 2130969309, 2130969316,
            2130969317, 2130969325, 2130969349, 2130969378, 2130969512, 2130969708, 2130969770, 2130969777,
            2130969778, 2130969944, 2130969949, 2130970110, 2130970125};
    /**
     * Seven ids, the shortest of three arrays that all begin with 16842804. Positions 0 through 6
     * are all named.
     */
    public static final int[] ATTRS_01010034_OF_7 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Three ids. Only positions 0 and 2 are named.
     */
    public static final int[] ATTRS_01010176 = {16843126, 16843465, 2130969728};
    public static final int ATTRS_010100AF_OF_30_INDEX_3 = 3;
    public static final int ATTRS_7F04004E_OF_29_INDEX_0 = 0;
    public static final int ATTRS_01010034_OF_7_INDEX_0 = 0;
    /**
     * Eight ids. No index constant in this class refers to this array.
     */
    public static final int[] ATTRS_7F04003D = {2130968637, 2130968638, 2130968683, 2130968897, 2130969130, 2130969291, 2130969892, 2130970081};
    public static final int ATTRS_01010176_INDEX_0 = 0;
    public static final int ATTRS_010100AF_OF_30_INDEX_4 = 4;
    public static final int ATTRS_7F04004E_OF_29_INDEX_1 = 1;
    public static final int ATTRS_01010034_OF_7_INDEX_1 = 1;
    /**
     * Nine ids, with positions 0 through 8 all named. Position 0 holds the same id as position 0
     * of ATTRS_010100AF_OF_30, but the following positions differ: position 1 is 16842948 here and
     * 16843072 there.
     */
    public static final int[] ATTRS_010100AF_OF_9 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969110, 2130969115, 2130969612, 2130969866};
    public static final int ATTRS_01010176_INDEX_2 = 2;
    public static final int ATTRS_010100AF_OF_30_INDEX_5 = 5;
    public static final int ATTRS_7F04004E_OF_29_INDEX_2 = 2;
    public static final int ATTRS_01010034_OF_7_INDEX_2 = 2;
    public static final int ATTRS_010100AF_OF_9_INDEX_0 = 0;
    /**
     * A single id, with no named position constant.
     */
    public static final int[] ATTRS_7F040539 = {2130969913};
    public static final int ATTRS_010100AF_OF_30_INDEX_6 = 6;
    public static final int ATTRS_7F04004E_OF_29_INDEX_3 = 3;
    public static final int ATTRS_01010034_OF_7_INDEX_3 = 3;
    public static final int ATTRS_010100AF_OF_9_INDEX_1 = 1;
    /**
     * Two ids, and both positions are named.
     */
    public static final int[] ATTRS_7F040482 = {2130969730, 2130969737};
    public static final int ATTRS_010100AF_OF_30_INDEX_7 = 7;
    public static final int ATTRS_7F04004E_OF_29_INDEX_7 = 7;
    public static final int ATTRS_01010034_OF_7_INDEX_4 = 4;
    public static final int ATTRS_010100AF_OF_9_INDEX_2 = 2;
    public static final int ATTRS_7F040482_INDEX_0 = 0;
    public static final int ATTRS_010100AF_OF_30_INDEX_8 = 8;
    public static final int ATTRS_7F04004E_OF_29_INDEX_9 = 9;
    public static final int ATTRS_01010034_OF_7_INDEX_5 = 5;
    public static final int ATTRS_010100AF_OF_9_INDEX_3 = 3;
    public static final int ATTRS_7F040482_INDEX_1 = 1;
    public static final int ATTRS_010100AF_OF_30_INDEX_9 = 9;
    public static final int ATTRS_7F04004E_OF_29_INDEX_10 = 10;
    public static final int ATTRS_01010034_OF_7_INDEX_6 = 6;
    public static final int ATTRS_010100AF_OF_9_INDEX_4 = 4;
    /**
     * Twenty-nine ids starting with 16842804, like the seven- and twenty-two-element arrays of the
     * same prefix. Only scattered positions are named, up to 28, the last element.
     */
    public static final int[] ATTRS_01010034_OF_29 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968628, 2130968629,
            2130968645, 2130968653, 2130968663, 2130968872, 2130968962, 2130969095, 2130969293, 2130969299,
            2130969308, 2130969334, 2130969413, 2130969784, 2130969785, 2130969818, 2130969819, 2130969820,
            2130969943, 2130969953, 2130970180, 2130970192};
    public static final int ATTRS_010100AF_OF_30_INDEX_10 = 10;
    public static final int ATTRS_7F04004E_OF_29_INDEX_12 = 12;
    /**
     * Twenty-two ids. Positions 1 through 15, 18 and 19 are named, and position 0 is not, even
     * though this array shares its first id with the other ATTRS_01010034 arrays.
     */
    public static final int[] ATTRS_01010034_OF_22 = {16842804, 2130968646, 2130968647, 2130968648, 2130968649, 2130968650, 2130969126, 2130969127,
            2130969128, 2130969129, 2130969131, 2130969132, 2130969133, 2130969134, 2130969154, 2130969232,
            2130969274, 2130969284, 2130969411, 2130969493, 2130969995, 2130970068};
    public static final int ATTRS_010100AF_OF_9_INDEX_5 = 5;
    public static final int ATTRS_01010034_OF_29_INDEX_1 = 1;
    public static final int ATTRS_010100AF_OF_30_INDEX_11 = 11;
    public static final int ATTRS_7F04004E_OF_29_INDEX_13 = 13;
    public static final int ATTRS_01010034_OF_22_INDEX_1 = 1;
    public static final int ATTRS_010100AF_OF_9_INDEX_6 = 6;
    public static final int ATTRS_01010034_OF_29_INDEX_2 = 2;
    public static final int ATTRS_010100AF_OF_30_INDEX_12 = 12;
    public static final int ATTRS_7F04004E_OF_29_INDEX_14 = 14;
    public static final int ATTRS_01010034_OF_22_INDEX_2 = 2;
    public static final int ATTRS_010100AF_OF_9_INDEX_7 = 7;
    public static final int ATTRS_01010034_OF_29_INDEX_5 = 5;
    public static final int ATTRS_010100AF_OF_30_INDEX_13 = 13;
    public static final int ATTRS_7F04004E_OF_29_INDEX_15 = 15;
    public static final int ATTRS_01010034_OF_22_INDEX_3 = 3;
    public static final int ATTRS_010100AF_OF_9_INDEX_8 = 8;
    public static final int ATTRS_01010034_OF_29_INDEX_6 = 6;
    public static final int ATTRS_010100AF_OF_30_INDEX_14 = 14;
    public static final int ATTRS_7F04004E_OF_29_INDEX_17 = 17;
    public static final int ATTRS_01010034_OF_22_INDEX_4 = 4;
    /**
     * Four ids, sharing first id 16842931 with the one-element ATTRS_010100B3_OF_1. No index
     * constant names a position in this four-element array.
     */
    public static final int[] ATTRS_010100B3_OF_4 = {16842931, 16842996, 16842997, 16843137};
    public static final int ATTRS_01010034_OF_29_INDEX_12 = 12;
    public static final int ATTRS_010100AF_OF_30_INDEX_15 = 15;
    public static final int ATTRS_7F04004E_OF_29_INDEX_20 = 20;
    public static final int ATTRS_01010034_OF_22_INDEX_5 = 5;
    /**
     * Two ids, and both positions, 0 and 1, are named.
     */
    public static final int[] ATTRS_010102AC = {16843436, 16843437};
    public static final int ATTRS_01010034_OF_29_INDEX_13 = 13;
    public static final int ATTRS_010100AF_OF_30_INDEX_16 = 16;
    public static final int ATTRS_7F04004E_OF_29_INDEX_22 = 22;
    public static final int ATTRS_01010034_OF_22_INDEX_6 = 6;
    public static final int ATTRS_010102AC_INDEX_0 = 0;
    public static final int ATTRS_01010034_OF_29_INDEX_14 = 14;
    public static final int ATTRS_010100AF_OF_30_INDEX_17 = 17;
    public static final int ATTRS_7F04004E_OF_29_INDEX_25 = 25;
    public static final int ATTRS_01010034_OF_22_INDEX_7 = 7;
    public static final int ATTRS_010102AC_INDEX_1 = 1;
    public static final int ATTRS_01010034_OF_29_INDEX_15 = 15;
    public static final int ATTRS_010100AF_OF_30_INDEX_18 = 18;
    public static final int ATTRS_7F04004E_OF_29_INDEX_26 = 26;
    public static final int ATTRS_01010034_OF_22_INDEX_8 = 8;
    /**
     * Six ids, with positions 0 through 5 named. Five of them also appear in ATTRS_01010002 at
     * other positions: for example, 16842960 is at position 1 here and at position 2 there.
     */
    public static final int[] ATTRS_0101000E = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int ATTRS_01010034_OF_29_INDEX_18 = 18;
    public static final int ATTRS_010100AF_OF_30_INDEX_19 = 19;
    public static final int ATTRS_7F04004E_OF_29_INDEX_27 = 27;
    public static final int ATTRS_01010034_OF_22_INDEX_9 = 9;
    public static final int ATTRS_0101000E_INDEX_0 = 0;
    public static final int ATTRS_01010034_OF_29_INDEX_19 = 19;
    public static final int ATTRS_010100AF_OF_30_INDEX_20 = 20;
    public static final int ATTRS_7F04004E_OF_29_INDEX_28 = 28;
    public static final int ATTRS_01010034_OF_22_INDEX_10 = 10;
    public static final int ATTRS_0101000E_INDEX_1 = 1;
    public static final int ATTRS_01010034_OF_29_INDEX_20 = 20;
    public static final int ATTRS_010100AF_OF_30_INDEX_21 = 21;
    /**
     * Holds only 16842931, so its INDEX_0 reads the same id as position 0 of ATTRS_010100B3_OF_4.
     */
    public static final int[] ATTRS_010100B3_OF_1 = {16842931};
    public static final int ATTRS_01010034_OF_22_INDEX_11 = 11;
    public static final int ATTRS_0101000E_INDEX_2 = 2;
    public static final int ATTRS_01010034_OF_29_INDEX_21 = 21;
    public static final int ATTRS_010100AF_OF_30_INDEX_22 = 22;
    public static final int ATTRS_010100B3_OF_1_INDEX_0 = 0;
    public static final int ATTRS_01010034_OF_22_INDEX_12 = 12;
    public static final int ATTRS_0101000E_INDEX_3 = 3;
    public static final int ATTRS_01010034_OF_29_INDEX_22 = 22;
    public static final int ATTRS_010100AF_OF_30_INDEX_23 = 23;
    /**
     * A single id, named by INDEX_0.
     */
    public static final int[] ATTRS_0101013F = {16843071};
    public static final int ATTRS_01010034_OF_22_INDEX_13 = 13;
    public static final int ATTRS_0101000E_INDEX_4 = 4;
    public static final int ATTRS_01010034_OF_29_INDEX_23 = 23;
    public static final int ATTRS_010100AF_OF_30_INDEX_24 = 24;
    public static final int ATTRS_0101013F_INDEX_0 = 0;
    public static final int ATTRS_01010034_OF_22_INDEX_14 = 14;
    public static final int ATTRS_0101000E_INDEX_5 = 5;
    public static final int ATTRS_01010034_OF_29_INDEX_25 = 25;
    public static final int ATTRS_010100AF_OF_30_INDEX_25 = 25;
    /**
     * Another zero-length array with no index constants. It is a separate object from
     * OTHER_EMPTY_ATTRS.
     */
    public static final int[] EMPTY_ATTRS = new int[0];
    public static final int ATTRS_01010034_OF_22_INDEX_15 = 15;
    /**
     * Twenty-three ids, and every position from 0 to 22 has a named constant, so
     * ATTRS_01010002_INDEX_22 is the last valid one.
     */
    public static final int[] ATTRS_01010002 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968625, 2130968988,
            2130969332, 2130969333, 2130969715, 2130969864, 2130970134};
    public static final int ATTRS_01010034_OF_29_INDEX_26 = 26;
    public static final int ATTRS_010100AF_OF_30_INDEX_26 = 26;
    /**
     * Six ids, starting with the same id as the 29-element array. Positions 0 and 2 through 5 are
     * named, and position 1 is not.
     */
    public static final int[] ATTRS_7F04004E_OF_6 = {2130968654, 2130968661, 2130968879, 2130969301, 2130969949, 2130970125};
    public static final int ATTRS_01010034_OF_22_INDEX_18 = 18;
    public static final int ATTRS_01010002_INDEX_0 = 0;
    public static final int ATTRS_01010034_OF_29_INDEX_28 = 28;
    public static final int ATTRS_010100AF_OF_30_INDEX_27 = 27;
    public static final int ATTRS_7F04004E_OF_6_INDEX_0 = 0;
    public static final int ATTRS_01010034_OF_22_INDEX_19 = 19;
    public static final int ATTRS_01010002_INDEX_1 = 1;
    /**
     * The constants for ATTRS_010100AF_OF_30 end at 29, one less than its length of 30.
     */
    public static final int ATTRS_010100AF_OF_30_INDEX_28 = 28;
}
