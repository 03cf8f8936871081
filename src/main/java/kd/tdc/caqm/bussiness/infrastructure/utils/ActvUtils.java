/*
 * Appends and removes node keys in a flow chain string whose nodes are joined by SEPARATOR.
 */
package kd.tdc.caqm.bussiness.infrastructure.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 流程节点链 (actvchain, node keys joined with "->") 工具类
 */
public class ActvUtils {

    private static final String SEPARATOR = "->";

    private ActvUtils() {
    }

    public static String addNode(String chain, String node) {
        if (HRStringUtils.isEmpty(chain)) {
            // An empty chain gives just the node, so no leading separator appears: addNode("",
            // "A") is "A" and addNode("A", "B") is "A->B".
            return node;
        }
        return chain + SEPARATOR + node;
    }

    public static String delNode(String chain, String node) {
        // Every occurrence is dropped: delNode("A->B->A", "A") gives "B", and removing the only
        // node gives an empty string.
        return Arrays.stream(chain.split(SEPARATOR))
                .filter(n -> !n.equals(node))
                .collect(Collectors.joining(SEPARATOR));
    }
}
