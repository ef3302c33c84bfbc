/*
 * Walks the directory tree named by the first argument and prints one line per file with its name,
 * block size, replication factor and length in bytes.
 */
package com.evrovan.wisdsugg.feeds;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CheckDir extends Configured implements Tool {

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new CheckDir(), args);
    System.exit(ret);
  }

  /**
   * Recurses depth-first into each subdirectory, printing files in the order listStatus returns
   * them at each level; the filter accepts every entry.
   */
  public void check(FileSystem fs, Path path, ArrayList<Path> bads) throws IOException {
    FileStatus[] files = fs.listStatus(path, new PathFilter() {
      public boolean accept(Path path) {
        return true;
      }
    });
    for (FileStatus filestatus : files) {
      Path fpath = filestatus.getPath();
      if (filestatus.isDir()) {
        check(fs, fpath, bads);
      }
      else {
        System.out.println(fpath.getName() + " " + filestatus.getBlockSize() + " " + filestatus.getReplication() + " " + filestatus.getLen());
      }
    }
  }

  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    int i = 0;
    String dir = args[i++];
    Path dirPath = new Path(dir);
    FileSystem fs = FileSystem.get(conf);
    ArrayList<Path> bads = new ArrayList<Path>();
    check(fs, dirPath, bads);
    // Always returns 0; an I/O failure surfaces as an exception from check.
    return 0;
  }
}
