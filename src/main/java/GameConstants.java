/**
 * Shared constant tables: resource paths for splash images and sounds, small index lists, and
 * groups of integer ids used together as menus, rows, banks and tool entries. Several tables are
 * derived from others by insertion, subset or a fixed offset, so editing one usually means editing
 * its partner.
 */
public interface GameConstants {

    String[] splashImagePaths = {"/einstein_logo.png", "/disney_logo.png"};
    String[] soundFiles = {"/chillout_goldstar", "/classical_ghost", "/retro_freguenz"};

    /**
     * Each playlist value, like each in allTracks, is a valid index into the three soundFiles
     * entries.
     */
    int[] secondPlaylist = {1};

    int[] firstPlaylist = {0};
    int[] thirdPlaylist = {2};

    int[] allTracks = {0, 1, 2};

    int[] tileOrderA = {9, 8, 2};

    int[] pairIds = {3, 7};
    int[] keyboardRowLengths = {9, 9, 9};

    int[] mainMenuIds = { 131070, 131071, 131072, 131073, 131076, 131077 };
    /**
     * demoMenuIds and demoMenuLinkIds begin with two ids of the demo texts, not found in
     * mainMenuIds or mainMenuLinkIds; the remaining ids are shared.
     */
    int[] demoMenuIds = { 1179631, 1179630, 131071, 131072, 131073, 131076, 131077 };
    /**
     * Equals mainMenuIds with 131074 and 131075 inserted in order, giving two more entries.
     */
    int[] mainMenuLinkIds = {131070, 131071, 131072, 131073, 131074, 131075, 131076, 131077};
    int[] demoMenuLinkIds = {1179631, 1179630, 131071, 131072, 131073, 131074, 131075, 131076, 131077};

    int[] rowIdsA = { 524294, 524295, 524296, 524297, 524298 };
    int[] rowIdsB = {65544, 65545, 65546, 65547};
    int[] rowIdsC = {524281, 524282, 524283, 524284, 524285, 524286};
    /**
     * The first two and the last two ids of rowIdsC.
     */
    int[] statsLabelIds = {524281, 524282, 524285, 524286};

    int[] optionIds = {196605, 196609, 196610};
    /**
     * The first two ids of optionIds.
     */
    int[] colIdsB = {196605, 196609};

    int[] medalTextIds = { 1245165, 1245166, 1245167, 1245168, 1245169, 1245170 };

    /**
     * Banks A through H form one unbroken run from 458745 to 458777: three consecutive ids in each
     * of A to G, then twelve in bankIdsH.
     */
    int[] bankIdsA = { 458745, 458746, 458747 };
    int[] bankIdsB = {458748, 458749, 458750};
    int[] bankIdsC = {458751, 458752, 458753};
    int[] bankIdsD = {458754, 458755, 458756};
    int[] bankIdsE = {458757, 458758, 458759};
    int[] bankIdsF = {458760, 458761, 458762};
    int[] bankIdsG = {458763, 458764, 458765};
    int[] bankIdsH = {458766, 458767, 458768, 458769, 458770, 458771, 458772, 458773, 458774, 458775, 458776, 458777};
    int[] bankIdsI = { 393219, 393220, 393221 };

    /**
     * toolIds and toolDescriptionIds have the same length and zeros at the same positions, so one
     * index selects matching slots in both. Each also repeats one id, at positions 2 and 41.
     */
    int[] toolIds = {
            851962, 851955, 851965, 851956, 0, 851979,
            851983, 851982, 0, 851967, 851974, 0, 0,
            851968, 851972, 851970, 851957, 851958, 851980,
            851984, 851975, 851961, 0, 851964, 851959,
            851977, 851966, 851973, 851971, 851978, 851960,
            0, 851981, 851969, 851976, 851963, 0, 0, 0,
            0, 0, 851965, 0, 0, 327675, 327676, 327677,
            327678, 327680, 327679, 327681
    };
    /**
     * Each nonzero entry is the toolIds entry at the same index plus 65535, for example 851962 +
     * 65535 = 917497.
     */
    int[] toolDescriptionIds = {
            917497, 917490, 917500, 917491, 0, 917514,
            917518, 917517, 0, 917502, 917509, 0, 0,
            917503, 917507, 917505, 917492, 917493, 917515,
            917519, 917510, 917496, 0, 917499, 917494,
            917512, 917501, 917508, 917506, 917513, 917495,
            0, 917516, 917504, 917511, 917498, 0, 0, 0,
            0, 0, 917500, 0, 0, 393210, 393211, 393212,
            393213, 393215, 393214, 393216
    };
}
