/*
 * JUnit 3 tests for the CacheService contract, built on fresh RACacheService objects; most tests
 * cast the returned cache to RACache to empty set test1 first, then check what get returns after
 * puts. Lookups pass a new int array with the same numbers as the put, so the tests rely on keys
 * matching by content. Two services created in turn check when one sees the other's writes.
 * Methods starting with specialTest are not picked up by the JUnit 3 runner, which runs only
 * public methods named test..., and serve as hand-started memory, speed and stress runs.
 */
package seed.minerva.cache.common;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

import seed.minerva.cache.randomAccessCache.RACache;
import seed.minerva.cache.randomAccessCache.RACacheService;

public class CacheTests extends TestCase {

    /**
     * Every call returns a new service, so a test can check what one instance sees of another's
     * writes.
     */
    private CacheService getService() {
        return new RACacheService();
    }

    public void testBlankGet() {
        CacheService cs = getService();
        ((RACache) cs.getCache("test")).emptyAllSets("test1");
        Object x = cs.get("test", "test1", "testKey1");

        assert x == null;
    }

    public void testPutGetInMemory() {
        CacheService cacheService = getService();
        ((RACache) cacheService.getCache("test")).emptyAllSets("test1");
        double[] d = new double[] {10, 20, 30};
        cacheService.put("test", "test1", new int[] {1, 2, 3}, d);
        Object x = cacheService.get("test", "test1", new int[] {1, 2, 3});

        assertTrue(Arrays.equals((double[]) x, d));
    }

    public void testPutGetOnDisk() {
        CacheService cacheService1 = getService();
        ((RACache) cacheService1.getCache("test")).emptyAllSets("test1");
        double[] d = new double[] {10, 20, 30};
        cacheService1.put("test", "test1", new int[] {1, 2, 3}, d);

        // The second service is created only after the put, so the value it returns must come
        // through the shared store rather than the first instance's own state.
        CacheService cacheService2 = getService();
        Object x = cacheService2.get("test", "test1", new int[] {1, 2, 3});

        assertTrue(Arrays.equals((double[]) x, d));
    }

    public void testFileUUIDDetection() {
        CacheService cacheService1 = getService();
        ((RACache) cacheService1.getCache("test")).emptyAllSets("test1");

        double[] d1 = new double[] {10, 20, 30};
        cacheService1.put("test", "test1", new int[] {1, 2}, d1);

        double[] d2 = new double[] {40, 50, 60};
        cacheService1.put("test", "test1", new int[] {4, 5, 6}, d2);

        double[] d3 = new double[] {70, 80, 90};
        cacheService1.put("test", "test1", new int[] {1, 2}, d3);

        // The second service is created after these three puts and then writes and organises the
        // set; the first service must still return that new entry after its own next put.
        CacheService cacheService2 = getService();
        double[] d4 = new double[] {11, 22, 33, 44};
        cacheService2.put("test", "test1", new int[] {44, 55, 66, 77}, d4);
        cacheService2.getCache("test").organise("test1");

        // A put with a string key and value comes before the get, as the dual-access test expects
        // a put to let a service see another's writes.
        cacheService1.put("test", "test1", "raaar!", "turnip");
        Object x1 = cacheService1.get("test", "test1", new int[] {44, 55, 66, 77});
        assertTrue(Arrays.equals((double[]) x1, d4));
    }

    public void testOverwritePutGetInMemory() {
        CacheService cacheService = getService();
        ((RACache) cacheService.getCache("test")).emptyAllSets("test1");
        double[] d1 = new double[] {10, 20, 30};
        cacheService.put("test", "test1", new int[] {1, 2, 3}, d1);

        double[] d2 = new double[] {11, 22, 33};
        cacheService.put("test", "test1", new int[] {1, 2, 3}, d2);

        Object x = cacheService.get("test", "test1", new int[] {1, 2, 3});

        assertTrue(Arrays.equals((double[]) x, d2));
    }

    public void testPutDualAccessCollision() {
        try {
            CacheService cacheService1 = getService();
            ((RACache) cacheService1.getCache("test")).emptyAllSets("test1");
            // The second service exists before any put, yet the check below expects it to see d1.
            CacheService cacheService2 = getService();
            double[] d1 = new double[] {10, 20, 30};
            cacheService1.put("test", "test1", new int[] {1, 2, 3}, d1);

            //Check that the object can be read back
            Object x1 = cacheService1.get("test", "test1", new int[] {1, 2, 3});
            assertTrue(Arrays.equals((double[]) x1, d1));

            //verify that second cache service has picked it up
            Object x2 = cacheService2.get("test", "test1", new int[] {1, 2, 3});
            assertTrue(Arrays.equals((double[]) x2, d1));

            //Now put a new item from one instance
            double[] d2 = new double[] {11, 22, 33};
            // A fresh array equal to d2 is stored, so the last check compares by content, not
            // identity.
            cacheService1.put("test", "test1", "rar", new double[] {11, 22, 33});

            //put a new value for an existing item
            double[] d3 = new double[] {22, 44, 66};
            cacheService1.put("test", "test1", new int[] {1, 2, 3}, d3);

            //Check the cache service which put the items returns the with the overwriten result
            Object x3 = cacheService1.get("test", "test1", new int[] {1, 2, 3});
            assertTrue(Arrays.equals((double[]) x3, d3));

            //confirm that the other cache service won't return the new item yet (it shouldn't)
            Object x4 = cacheService2.get("test", "test1", "rar");
            assertTrue(x4 == null);

            //confirm that the other cache service WILL return the old version of the (updated) item (it should)
            Object x5 = cacheService2.get("test", "test1", new int[] {1, 2, 3});
            assertTrue(Arrays.equals((double[]) x5, d1));

            //now confirm that the second cache service can write in the same way before refreshing cache.
            double[] d4 = new double[] {9, 8, 7};
            cacheService2.put("test", "test1", new int[] {1, 2, 3}, d4);

            //now confirm that the second, having done a put, will pull the item put in by the first cache service.
            Object x6 = cacheService2.get("test", "test1", "rar");
            assertTrue(Arrays.equals((double[]) x6, d2));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void specialTestToSeeIfWeCanRunOutOfMemory() {
        int nSets = 100000000;
        int keySize = 4000;
        int objSize = 10000;
        // The cast makes the product long: 100000000 sets times (4*4000 + 8*10000) = 96000 bytes
        // is 9.6e12, far past the int range, and dividing by 1024 twice gives 9155273 MB.
        System.out.println("Memory size estimate = " + (long) nSets * (4 * keySize + 8 * objSize) / 1024 / 1024 + "MB");
        CacheService cacheService = getService();
        ((RACache) cacheService.getCache("test")).emptyAllSets("memTest");
        Random randGen = new Random();

        for (int i = 0; i < nSets; i++) {
            //make a random byte key
            byte[] key = new byte[keySize];
            for (int j = 0; j < keySize; j++)
                key[j] = (byte) (randGen.nextInt(256) - 128);

            //make a big random 3 d array
            double[][][] obj = new double[3][2][objSize];
            for (int j = 0; j < 3; j++)
                for (int j1 = 0; j1 < 2; j1++)
                    for (int j2 = 0; j2 < objSize; j2++)
                        obj[j][j1][j2] = randGen.nextDouble();

            // Each object is stored twice, under the random byte-array key and under the counter
            // i, so later read runs can ask for integer keys.
            cacheService.put("test", "memTest", key, obj);
            cacheService.put("test", "memTest", i, obj);
            System.out.println(i + " / " + nSets);

            // Every tenth iteration, counting from zero, prints memory statistics for the first
            // set named memTest.
            if (i % 10 == 0) {
                if (cacheService instanceof RACacheService) ((RACache) cacheService.getCache("test")).getAllSets("memTest")[0].dumpCacheMemoryStats();
            }
        }
    }

    /**
     * Runs until stopped, reading random integer keys 0..2699 from memTest and failing on any
     * miss, so that set must already hold those keys, such as the memory test's counter keys.
     */
    public void specialTestBigReadSpeed() {
        CacheService cacheService = getService();
        long t0 = System.currentTimeMillis();
        long i = 0;
        int maxIdx = 2700;
        Random randGen = new Random();
        while (true) {
            int j = randGen.nextInt(maxIdx);
            Object x = cacheService.get("test", "memTest", j);
            assertTrue(x != null);
            // Every two seconds prints i, the total reads so far since it is never reset, and the
            // set's memory statistics.
            if (System.currentTimeMillis() - t0 > 2000) {
                System.out.println(i);
                if (cacheService instanceof RACacheService) ((RACache) cacheService.getCache("test")).getAllSets("memTest")[0].dumpCacheMemoryStats();
                t0 = System.currentTimeMillis();
            }
            i++;
        }
    }

    public void specialTestStressfully() {
        try {
            int nSets = 100000000;
            int objSize = 100000;
            CacheService cacheService = getService();
            // The set is cleaned first only when the service is an RACacheService, the type
            // getService returns.
            if (cacheService instanceof RACacheService) ((RACache) cacheService.getCache("test")).cleanAllSets("stressTest", true);

            Random randGen = new Random();

            for (int i = 2000; i < nSets; i++) {

                double[] obj = new double[objSize];
                for (int j = 0; j < objSize; j++)
                    obj[j] = randGen.nextDouble();

                // Byte keys fall in 0..49, so they are overwritten again and again, while the
                // integer key i is new on each pass.
                byte key = (byte) randGen.nextInt(50);
                cacheService.put("test", "stressTest", key, obj);
                cacheService.put("test", "stressTest", i, obj);

                if (i != 0) {
                    // j is drawn from 0..i-1, and a miss is only printed, not failed, so the loop
                    // keeps running.
                    int j = randGen.nextInt(i);
                    Object x = cacheService.get("test", "stressTest", j);
                    if (x == null) System.err.println("Cache missed for item " + j);
                }

                System.out.println(i + " / " + nSets);
                // nextInt(400) is zero with chance 1/400, so organise runs about once per 400
                // iterations on average.
                if (randGen.nextInt(400) == 0) cacheService.getCache("test").organise("stressTest");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void testTagging() {
        new File("/tmp/minerva/cache/test/minervaCache_test_test2.mrc").delete();
        // create a cache with no tag and add 10 items
        CacheService cacheService1 = getService();
        for (int i = 0; i < 10; i++) {
            // Item i holds {i, 10i, 100i}, e.g. item 3 holds {3, 30, 300}, which the reads below
            // check.
            double[] d = new double[] {i, i * 10, i * 100};
            cacheService1.put("test", "testSet2", i, d);
        }

        // set a tag on the cache
        cacheService1.setCacheTag("test", "newStuff", false);

        // edit some of the items, then read them back in
        double[] d = new double[] {7, 77, 777};
        // Item 5 is edited and item 15 is new, both holding {7, 77, 777}, under tag newStuff.
        cacheService1.put("test", "testSet2", 5, d);
        cacheService1.put("test", "testSet2", 15, d);
        Object x1 = cacheService1.get("test", "testSet2", 3);
        assertTrue(Arrays.equals((double[]) x1, new double[] {3, 30, 300}));
        Object x2 = cacheService1.get("test", "testSet2", 15);
        assertTrue(Arrays.equals((double[]) x2, new double[] {7, 77, 777}));
        x2 = cacheService1.get("test", "testSet2", 5);
        assertTrue(Arrays.equals((double[]) x2, new double[] {7, 77, 777}));

        // now change the tag so we are looking at a different cache
        cacheService1.setCacheTag("test", "copiedOldStuff", true);

        // confirm that an item from above returns the right value
        Object x4 = cacheService1.get("test", "testSet2", 2);
        // With copyExisting true, an item stored before any tag, such as item 2, is expected under
        // the new tag.
        assertTrue(Arrays.equals((double[]) x4, new double[] {2, 20, 200}));

        // item 5 holds either the original or the edited value
        Object x5 = cacheService1.get("test", "testSet2", 5);
        assertTrue(Arrays.equals((double[]) x5, new double[] {5, 50, 500}) || Arrays.equals((double[]) x5, new double[] {7, 77, 777}));
    }
}
