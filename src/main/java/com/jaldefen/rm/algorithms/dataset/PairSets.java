package com.jaldefen.rm.algorithms.dataset;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Operations on sets of (transaction, item) pairs.
 */
public class PairSets {
    /** Copyright statement. */
    public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n"
            + "5725-T18\n"
            + "(C)Copyright Examplesoft 2014-2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";

    /**
     * A group of elements sharing the same related elements: transactions with the same items, or items with
     * the same transactions.
     */
    public static class Group<X, Y> {
        /** The elements of the group. */
        public final IndexedExtraSet<X> group;
        /** The elements related to every element of the group. */
        public final IndexedExtraSet<Y> related;

        Group(IndexedExtraSet<X> group, IndexedExtraSet<Y> related) {
            this.group = group;
            this.related = related;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Group && group.equals(((Group<?, ?>) obj).group);
        }

        @Override
        public int hashCode() {
            return group.hashCode();
        }

        @Override
        public String toString() {
            return group + "->" + related;
        }
    }


    /**
     * Compacts a pair set: transactions with the same item set form one transaction group, items with the same
     * transaction set form one item group, and a (transaction group, item group) pair belongs to the result when the
     * transactions of the group hold the items of the other.
     * 
     * @param pairs
     *        the pairs to compact
     * @param flag
     *        handed on to the resulting pair set
     * @return the pairs of groups
     */
    public static <T, I> PairExtraSet<Group<T, I>, Group<I, T>> compact(PairExtraSet<T, I> pairs, boolean flag) {
        List<Group<T, I>> transactionGroups = groups(pairs.involvedTransactions(), pairs::itemsOf);
        List<Group<I, T>> itemGroups = groups(pairs.involvedItems(), pairs::transactionsOf);
        List<Pair<Group<T, I>, Group<I, T>>> res = new ArrayList<Pair<Group<T, I>, Group<I, T>>>();
        for (Group<T, I> transactionGroup : transactionGroups)
            for (Group<I, T> itemGroup : itemGroups)
                if (transactionGroup.related.containsAny(itemGroup.group))
                    res.add(new Pair<Group<T, I>, Group<I, T>>(transactionGroup, itemGroup));
        return PairExtraSet.newPairSet(res, flag);
    }


    /** Groups the elements by their related elements. */
    private static <X, Y> List<Group<X, Y>> groups(IndexedExtraSet<X> elements, Function<X, IndexedExtraSet<Y>> relatedOf) {
        CollectionMap<IndexedExtraSet<Y>, X, IndexedExtraSet<X>> byRelated = CollectionMap.newCollectionMap(elements.empty());
        for (X element : elements)
            byRelated.putItem(relatedOf.apply(element), element);
        List<Group<X, Y>> res = new ArrayList<Group<X, Y>>();
        for (Map.Entry<IndexedExtraSet<Y>, IndexedExtraSet<X>> e : byRelated.entrySet())
            res.add(new Group<X, Y>(e.getValue(), e.getKey()));
        return res;
    }
}
