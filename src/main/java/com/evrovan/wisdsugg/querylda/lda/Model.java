/*
 * Prepares LDA inference for new documents by seeding each word's topic from a trained model.
 * initNewModel loads K, alpha, beta and niters from Constants through init. It then sizes the
 * sampling buffer p and the per-document topic counts nd, and fills z with one topic per word
 * sampled by initWordTopic. The model passed as trnModel must already hold phivk, a list indexed
 * by word id whose maps give topic weights, as initEstimatedModel stores.
 */
package com.evrovan.wisdsugg.querylda.lda;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Model {
    public int M;  // documents 个数
    public int V;   // 词典个数
    public int K, niters, savestep;
    public int liter;

    public double alpha, beta; //LDA  hyperparameters
    public List  phivk = new ArrayList();
    public double[] phikDefault;
    public List thetaList = new ArrayList();

    public LDADataset data;  // 训练集文档
    public Vector[] z;      // 模型参数
    protected int[][] nd;   //nd[i][j] 文档i样本留给类别j的样本数目
    protected double[] p;   // 采样概率

    public Model() {
        setDefaultValues();
    }

    public void setDefaultValues() {
        M = 0;
        V = 0;
        K = 100;
        alpha = 50.0 / K;
        beta = 0.1;
        niters = 2000;
        liter = 0;
        z = null;

        nd = null;
    }

    protected boolean init() {

        K = Constants.K;

        alpha = Constants.alpha;
        // A negative alpha in Constants selects the 50/K default, e.g. K = 50 gives 1.0.
        if (alpha < 0.0) {
            alpha = 50.0 / K;
        }

        beta = Constants.beta;
        niters = Constants.niters;

        thetaList = new ArrayList();

        return true;
    }

    // 按训练模型中该词的主题分布采样一个初始主题
    public int initWordTopic(int word, Model trnModel) {
        int topic = -1;

        // Turns p into running sums of the word's topic weights, with topics absent from the map
        // counting as 0; p needs at least K slots, which initNewModel allocates.
        for (int k = 0; k < K; k++) {
            if (((Map) trnModel.phivk.get(word)).containsKey(k)) {
                p[k] = (double) ((Map) trnModel.phivk.get(word)).get(k);
            } else {
                p[k] = 0.0;
            }
            if (k != 0) {
                p[k] = p[k] + p[k - 1];
            }
        }

        // Draws u uniformly below the total and picks the first topic whose running sum exceeds
        // it, e.g. weights {0: 0.2, 2: 0.6} with K = 3 give p = [0.2, 0.2, 0.8], and u = 0.5
        // selects topic 2.
        double u = Math.random() * p[K - 1];
        for (topic = 0; topic < K; topic++) {

            if (p[topic] > u) //sample topic w.r.t distribution p
            {
                break;
            }
        }

        return topic;
    }


    // 初次生成预测文档，topic类别为默认与训练样本一致
    public boolean initNewModel(LDADataset newData, Model trnModel) {
        if (!init()) {
            return false;
        }

        K = Constants.K;
        alpha = Constants.alpha;
        beta = Constants.beta;

        data = newData;
        M = data.M;
        V = data.V;
        savestep = Constants.savestep;

        p = new double[K];


        // M * K （每篇文章下各topic的词数）
        nd = new int[M][K];
        for (int m = 0; m < M; m++) {
            for (int k = 0; k < K; k++) {
                nd[m][k] = 0;
            }
        }

        // M（全部文章个数） * N（文章关键词个数） z变量: 1 * M （训练语料）
        z = new Vector[M];

        for (int m = 0; m < data.M; m++) {
            int N = data.docs[m].length;

            // topic 与 训练样本一致
            z[m] = new Vector<Integer>();
            for (int n = 0; n < N; n++) {
                //initialize for z
                int topic = initWordTopic(data.docs[m].words[n], trnModel);
                // z[m] and nd[m] grow together, so the counts in nd[m] sum to the document's word
                // count.
                z[m].add(topic);
                //number of words in document i assigned to topic j
                nd[m][topic] += 1;   // 文章下，类别： n(m,z)

            }
        }
        return true;
    }

    public boolean initEstimatedModel(List phivk, double[] phikDefault) {
        this.phivk = phivk;
        this.phikDefault = phikDefault;
        return true;
    }

}
