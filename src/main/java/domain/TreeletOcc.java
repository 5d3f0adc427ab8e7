/*
 * Holds an occurrence's own id, its treelet and sentence ids, and a list of word ids.
 */
package domain;

import java.util.List;

public class TreeletOcc {
    private Long id;
    private Long treeletId;
    private Long sentenceId;
    private List<Long> wordIds;
}
