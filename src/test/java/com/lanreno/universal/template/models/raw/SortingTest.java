package com.lanreno.universal.template.models.raw;

import static org.junit.Assert.assertEquals;

import com.lanreno.universal.template.models.raw.comparators.DiscussionPostComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class SortingTest {

    private static Item item(String name, Integer order, Integer startDate) {
        Item item = new Item(name);
        item.name = name;
        item.order = order;
        item.startDate = startDate;
        return item;
    }

    private static DiscussionPost post(String id, Double created) {
        DiscussionPost post = new DiscussionPost(id);
        post.created = created;
        return post;
    }

    private static <T> List<T> sorted(Comparator<? super T> comparator, T... values) {
        List<T> list = new ArrayList<>(Arrays.asList(values));
        Collections.sort(list, comparator);
        return list;
    }

    private static <T extends Comparable<? super T>> List<T> sorted(T... values) {
        return sorted(Comparator.<T>naturalOrder(), values);
    }

    @Test
    public void aMissingItemOrderOrStartDateSortsAs0() {
        Item none = item("B", null, null), first = item("A", 1, null), later = item("C", 1, 100);

        assertEquals(Arrays.asList(none, first), sorted(Item.comparator, first, none));
        assertEquals(Arrays.asList(first, later), sorted(Item.comparator, later, first));
        assertEquals(Arrays.asList(first, none), sorted(Item.sortByStartDateAndName, none, first));
    }

    @Test
    public void fieldsCategoriesAndBlocksWithoutAnOrderSortLast() {
        Field field = new Field("a"), orderedField = new Field("b");
        field.name = "a";
        orderedField.name = "b";
        orderedField.order = 2;
        Category category = new Category("a"), orderedCategory = new Category("b");
        category.name = "a";
        orderedCategory.name = "b";
        orderedCategory.order = 2;
        Block block = new Block("a"), orderedBlock = new Block("b");
        block.title = "A";
        orderedBlock.title = "B";
        orderedBlock.portrait_stack_order = 2.0;

        assertEquals(Arrays.asList(orderedField, field), sorted(field, orderedField));
        assertEquals(Arrays.asList(orderedCategory, category), sorted(category, orderedCategory));
        assertEquals(Arrays.asList(orderedBlock, block), sorted(block, orderedBlock));
    }

    @Test
    public void blocksSortByFractionalOrders() {
        Block half = new Block("half"), one = new Block("one");
        half.portrait_stack_order = 1.5;
        one.portrait_stack_order = 1.0;

        assertEquals(Arrays.asList(one, half), sorted(half, one));
    }

    @Test
    public void postsSortNewestFirstWhetherTimesTieOrAreMissing() {
        List<DiscussionPost> posts = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            posts.add(post("post-" + i, i % 2 == 0 ? 1000.0 : 2000.0));
        }
        DiscussionPost newer = post("newer", 2000.0), older = post("older", 1000.0), undated = post("undated", null);

        for (Comparator<DiscussionPost> comparator : Arrays.asList(DiscussionPost.sortByDate,
                new DiscussionPostComparator(RuntimeEnvironment.getApplication()))) {
            List<DiscussionPost> thread = sorted(comparator, posts.toArray(new DiscussionPost[0]));
            assertEquals(2000.0, thread.get(15).created, 0);
            assertEquals(1000.0, thread.get(16).created, 0);
            assertEquals(Arrays.asList(newer, older, undated), sorted(comparator, undated, newer, older));
        }
    }
}
