/*
 * Builds fixed, in-memory diary pages as arrays of MobileDiaryJson.Item, so code that reads and
 * lays out diary content has data to work on without loading any. Each public builder makes one
 * page: it allocates an array of nullable items, fills every slot in index order with an Item set
 * up through apply, and returns the array. An item whose type is "image" carries sub_items, each
 * wrapping a LocalImage source and sometimes a Place with a location, while an item whose type is
 * "text" carries only text. The builders share no state, and each call constructs new objects, so
 * a caller can change the returned items without affecting later calls.
 */
package world.trav.activity.test.read

import cc.jalralix.trav.explore.diary.MobileDiaryJson

/**
 * Being an object, it is used as SampleData.createPage1Items() and the like, with no instance to
 * create and no fields to set up first.
 */
object SampleData {
    /**
     * Three items in the order image, text, image; the first image item has four sub-items and
     * only its last one has a place, and the last image item has two sub-items.
     */
    fun createPage1Items(): Array<MobileDiaryJson.Item?> {
        // The size must equal the number of slots assigned below: a smaller size throws
        // ArrayIndexOutOfBoundsException at the first out-of-range assignment, and a larger one
        // leaves trailing null entries that a consumer would have to skip.
        val allPageItems = arrayOfNulls<MobileDiaryJson.Item>(3)

        // apply runs the block with the new Item as receiver and returns that same Item, so the
        // bare names inside (type, sub_items, text) are that Item's own properties.
        allPageItems[0] = MobileDiaryJson.Item().apply {
            // The type string selects which fields are filled: in this file image items set
            // sub_items and never text, and text items set text and never sub_items.
            type = "image"
            // The sized array starts with every slot null, so each index up to size minus one has
            // to be written below or it stays null.
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(4)
            // The !! reads back the array assigned on the line above and relies on that order; if
            // the indexed writes came before that assignment, !! would throw NullPointerException
            // while the property is still null.
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                // Each sub-item wraps its image in a nested LocalImage, and the URL string goes
                // into that object's source rather than onto the sub-item itself.
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132149090/IMG-20181107-WA0009.jpg"
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132149090/IMG-20181107-WA0006.jpg"
                }
            }
            sub_items!![2] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132149090/IMG-20181107-WA0003.jpg"
                }
            }
            sub_items!![3] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132149090/IMG_20181107_121533.jpg"
                }
                // Only this fourth sub-item gets a place; the three before it leave place
                // unassigned, so this image item mixes images that have a place with images that
                // don't.
                place = MobileDiaryJson.Place().apply {
                    name = ""
                    // The coordinates sit on a Location nested inside the Place, as two Double
                    // values for latitude and longitude.
                    location = MobileDiaryJson.Location().apply {
                        latitude = 1.3328520059586
                        longitude = 103.96506500244
                    }
                }
            }
        }

        // A text item sets only type and text, leaving sub_items at whatever value the Item
        // constructor gives it.
        allPageItems[1] = MobileDiaryJson.Item().apply {
            type = "text"
            // The string ends with escaped UTF-16 surrogate pairs, so each such character counts
            // as two chars in String.length and in substring indices.
            text =
                "the only way now to get the kids to. it was so great to see the house on the market for a new one is the same as the one you sent me a message if you want for dinner tonight but I'm sure we could \ud83d\ude0a\ud83d\ude09 u it's free for lunch"
        }

        allPageItems[2] = MobileDiaryJson.Item().apply {
            type = "image"
            // Both sub-items below are given the identical source string, so code that groups or
            // removes duplicates by source would see only one distinct image here.
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(2)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132149090/IMG-20181108-WA0003.jpg"
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132149090/IMG-20181108-WA0003.jpg"
                }
            }
        }

        // No slot is null in the returned array, because indices 0, 1 and 2 are each assigned
        // above.
        return allPageItems
    }

    /**
     * Three items in the order text, image, text; the image item has four sub-items and only the
     * first one has a place.
     */
    fun createPage2Items(): Array<MobileDiaryJson.Item?> {
        // Size 3 matches the three assignments at indices 0 to 2 below.
        val allPageItems = arrayOfNulls<MobileDiaryJson.Item>(3)

        allPageItems[0] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is entry one"
        }
        allPageItems[1] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(4)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132144060/IMG_20181111_200431.jpg"
                }
                // Here the place is on the first sub-item, while createPage1Items puts it on the
                // last, so between them both positions in an image group are filled.
                place = MobileDiaryJson.Place().apply {
                    name = ""
                    location = MobileDiaryJson.Location().apply {
                        latitude = 1.3638669252396
                        longitude = 103.89364624023
                    }
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132144060/IMG-20181111-WA0004.jpg"
                }
            }
            sub_items!![2] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132144060/IMG-20181111-WA0002.jpg"
                }
            }
            sub_items!![3] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1811132144060/IMG-20181111-WA0001.jpg"
                }
            }
        }
        // A second text item closes the page, so text comes both before and after the image group.
        allPageItems[2] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this entry 3"
        }
        return allPageItems
    }

    /**
     * The return type is nullable, so callers need a null check or !!, although this body always
     * returns a one-item array.
     */
    fun createPage3Items(): Array<MobileDiaryJson.Item?>? {
        val allPageItems = arrayOfNulls<MobileDiaryJson.Item>(1)
        allPageItems[0] = MobileDiaryJson.Item().apply {
            type = "image"
            // A one-slot sub-item array, the smallest image group these builders make, filled at
            // index 0 just below.
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(1)

            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1901101132260/IMG-20190109-WA0000.jpg"
                }
            }
        }
        return allPageItems
    }

    /**
     * An image item with one sub-item followed by a text item; like createPage3Items, it is
     * declared as returning a nullable array but returns the filled one.
     */
    fun createPage4Items(): Array<MobileDiaryJson.Item?>? {
        // Size 2 matches the assignments at indices 0 and 1.
        val allPageItems = arrayOfNulls<MobileDiaryJson.Item>(2)
        allPageItems[0] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(1)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1901101133290/IMG-20190109-WA0001.jpg"
                }
            }
        }
        allPageItems[1] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "Hi I have not received my house and I"
        }
        return allPageItems
    }

    /**
     * Three items in the order image, text, image, with each image item holding a single sub-item,
     * so the page has two separate one-image groups with text between them.
     */
    fun createPage5Items(): Array<MobileDiaryJson.Item?>? {
        // Size 3 matches the assignments at indices 0, 1 and 2.
        val allPageItems = arrayOfNulls<MobileDiaryJson.Item>(3)
        allPageItems[0] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(1)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1901101315160/IMG-20190102-WA0000.jpg"
                }
            }
        }
        allPageItems[1] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "Yes it does but it will have"
        }
        // This second image item uses its own one-slot sub-item array; it does not share the array
        // made for index 0.
        allPageItems[2] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(1)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1901101315160/IMG-20190109-WA0001.jpg"
                }
            }
        }
        return allPageItems
    }

    /**
     * One text item followed by an image item with two sub-items; neither sub-item assigns place
     * in this body, so the page adds no place data of its own.
     */
    fun createPageItemsWithPlace(): Array<MobileDiaryJson.Item?>? {
        val allPageItems = arrayOfNulls<MobileDiaryJson.Item>(2)
        allPageItems[0] = MobileDiaryJson.Item().apply {
            type = "text"
            text =
                "Hi Marta is not the best at home around that is why we are not sure I'm up and getting it to pay and will have the entire family members that I can think of is that I have"
        }

        allPageItems[1] = MobileDiaryJson.Item().apply {
            type = "image"
            // Two sub-item slots, both written below at indices 0 and 1.
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(2)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1901101614030/IMG-20190109-WA0001.jpg"
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "http://203.0.113.10:8000/storage/diary/user1/187/page.1901101614030/IMG-20190112-WA0001.jpg"
                }
            }
        }
        // Returns both items in order, text first.
        return allPageItems
    }

    /**
     * Five image items in which the item at index i has i + 1 sub-items, one up to five, so one
     * array covers every group size in that range.
     */
    private fun createImageArray(): Array<MobileDiaryJson.Item?> {
        // Size 5 matches the assignments at indices 0 through 4.
        var allPageItems = arrayOfNulls<MobileDiaryJson.Item>(5)

        allPageItems[0] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(1)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/92658/pexels-photo-92658.jpeg?cs=srgb&dl=clouds-hills-landscape-92658.jpg&fm=jpg"
                }
            }
        }
        // Two sub-items; both of these source strings appear again in the larger items further
        // down.
        allPageItems[1] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(2)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/414171/pexels-photo-414171.jpeg?cs=srgb&dl=adventure-calm-clouds-414171.jpg&fm=jpg"
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/55821/pyrenees-mountains-snow-zenith-55821.jpeg?cs=srgb&dl=bird-s-eye-view-clouds-landscape-55821.jpg&fm=jpg"
                }
            }
        }

        // Three sub-items: the two sources from index 1 plus one that appears here for the first
        // time.
        allPageItems[2] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(3)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/414171/pexels-photo-414171.jpeg?cs=srgb&dl=adventure-calm-clouds-414171.jpg&fm=jpg"
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/55821/pyrenees-mountains-snow-zenith-55821.jpeg?cs=srgb&dl=bird-s-eye-view-clouds-landscape-55821.jpg&fm=jpg"
                }
            }
            sub_items!![2] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/270756/pexels-photo-270756.jpeg?cs=srgb&dl=landscape-mountain-mountain-peak-270756.jpg&fm=jpg"
                }
            }
        }

        // Four sub-items whose last two share one source, so sources repeat both within an item
        // and across items and cannot serve as unique keys.
        allPageItems[3] = MobileDiaryJson.Item().apply {
            type = "image"
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(4)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/414171/pexels-photo-414171.jpeg?cs=srgb&dl=adventure-calm-clouds-414171.jpg&fm=jpg"
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/55821/pyrenees-mountains-snow-zenith-55821.jpeg?cs=srgb&dl=bird-s-eye-view-clouds-landscape-55821.jpg&fm=jpg"
                }
            }
            sub_items!![2] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/270756/pexels-photo-270756.jpeg?cs=srgb&dl=landscape-mountain-mountain-peak-270756.jpg&fm=jpg"
                }
            }
            sub_items!![3] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/270756/pexels-photo-270756.jpeg?cs=srgb&dl=landscape-mountain-mountain-peak-270756.jpg&fm=jpg"
                }
            }
        }
        // The largest item, with five sub-items; only its last sub-item uses a source that no
        // earlier item uses.
        allPageItems[4] = MobileDiaryJson.Item().apply {
            type = "image"
            // Five slots, written below at indices 0 through 4.
            sub_items = arrayOfNulls<MobileDiaryJson.SubItem>(5)
            sub_items!![0] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/414171/pexels-photo-414171.jpeg?cs=srgb&dl=adventure-calm-clouds-414171.jpg&fm=jpg"
                }
            }
            sub_items!![1] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/55821/pyrenees-mountains-snow-zenith-55821.jpeg?cs=srgb&dl=bird-s-eye-view-clouds-landscape-55821.jpg&fm=jpg"
                }
            }
            sub_items!![2] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/270756/pexels-photo-270756.jpeg?cs=srgb&dl=landscape-mountain-mountain-peak-270756.jpg&fm=jpg"
                }
            }
            sub_items!![3] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/270756/pexels-photo-270756.jpeg?cs=srgb&dl=landscape-mountain-mountain-peak-270756.jpg&fm=jpg"
                }
            }
            sub_items!![4] = MobileDiaryJson.SubItem().apply {
                local_image = MobileDiaryJson.LocalImage().apply {
                    source =
                        "https://images.pexels.com/photos/268633/pexels-photo-268633.jpeg?cs=srgb&dl=autumn-clouds-daylight-268633.jpg&fm=jpg"
                }
            }
        }

        // Each of the five slots was assigned above, so the returned array has no null entries.
        return allPageItems
    }

    /**
     * Thirteen text-only items, each a short label followed by a run of newline characters, so
     * every stored text covers many lines even though its visible words are few.
     */
    private fun createTextArray(): Array<MobileDiaryJson.Item?> {
        // Size 13 matches indices 0 through 12; items 3 to 12 all use the label "this is 4th text"
        // and differ at most in their number of trailing newlines, so the label alone does not
        // tell them apart.
        var allPageItems = arrayOfNulls<MobileDiaryJson.Item>(13)

        // The trailing newlines are part of the stored string and count toward its length and line
        // count; code that trims text would reduce each item to its label.
        allPageItems[0] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is first text\n\n\n\n\n\n\n\n\n\n\n\n"
        }

        allPageItems[1] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is second text\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        // This item's text has more trailing newlines than the first two, so item heights differ
        // when the text is measured line by line.
        allPageItems[2] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is third text\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[3] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[4] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[5] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[6] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[7] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[8] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }

        allPageItems[9] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[10] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[11] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        allPageItems[12] = MobileDiaryJson.Item().apply {
            type = "text"
            text = "this is 4th text\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
        }
        // All thirteen slots are filled, so the returned array has no null entries.
        return allPageItems
    }
}
